/*
 * Marker interface: a ResourceOwner that adds no members.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.cfg.ResourceOwner;

public interface DataStreamingLibrary extends ResourceOwner {

}
