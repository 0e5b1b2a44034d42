/*
 * Streams NC packets as well as the NP packets handled by the base class, using one sender
 * provider that it also keeps for itself.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PacketSenderProvider;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.nc.NcPacket;

public class NpAndNcPacketStreamerImpl extends NpPacketStreamerImpl implements NpAndNcPacketStreamer
{
    private final PacketSenderProvider<? super NmxPacket> m_provider;

    public NpAndNcPacketStreamerImpl( NpStreamingResourceHelper helper,
                                      PacketSenderProvider<? super NmxPacket> provider )
    {
        super( helper, provider );
        m_provider = provider;
    }

    @Override
    public void streamNcPacket( NcPacket packet )
    {
        // The packet is dropped without notice unless streaming is enabled, the sender is running,
        // and the packet and its data band id are both non-null.
        if( isStreamingEnabled() && isPacketSenderStarted() && packet != null && packet.getDataBandId() != null )
        {
            // Unlike NP packets, an NC packet goes to the secondary queue whenever one exists,
            // with no retx check, and is dropped if that queue is full.
            if( getNcPacketSender().getSecondaryQueue() != null )
                getNcPacketSender().getSecondaryQueue().putPacketNowOrDropIfFull( packet );
            else
                getNcPacketSender().put( packet );
        }
    }

    private PacketSender<? super NmxPacket> getNcPacketSender()
    {
        return m_provider.getPacketSender();
    }
}
