/*
 * Looks up the pseudo packet source that serves a channel.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;

public interface PseudoPacketSourceFactory {

	PseudoPacketSource getSource(NmxField channelId);
}
