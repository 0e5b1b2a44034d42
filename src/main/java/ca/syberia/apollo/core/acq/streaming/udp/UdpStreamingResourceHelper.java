/*
 * Extends the general streaming resource helper with a UDP destination lookup;
 * UdpPrioritizedPacketStreamer.updateConfiguration passes its result straight to the endpoint
 * updater.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.streaming.StreamingResourceHelper;
import ca.syberia.apollo.core.nt.UdpDestination;

import java.net.UnknownHostException;

public interface UdpStreamingResourceHelper extends StreamingResourceHelper
{
	public abstract UdpDestination getDestination() throws UnknownHostException;
	
}
