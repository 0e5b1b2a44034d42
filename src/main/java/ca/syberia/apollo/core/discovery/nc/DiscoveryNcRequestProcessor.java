/*
 * Answers a discovery request by building a fresh response with the default status on each call
 * and placing its packet on the given sending queue.
 */
package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.packet.core.NmxPacket;

public class DiscoveryNcRequestProcessor
{
    public void process(final PacketQueue<NmxPacket> sendingQueue)
    {
        final DiscoveryNcResponse response = new DiscoveryNcResponse();

        ((PacketQueue) sendingQueue).putPacketNowOrDropIfFull(response.getPacket());
    }
}
