/*
 * Streams NP packets through a sender obtained from a provider, but only while the resource helper
 * reports streaming enabled and the sender is running. Retransmitted packets can be diverted to a
 * secondary queue.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PacketSenderProvider;
import ca.syberia.packet.np.core.NPPacket;

/**
 * Network packet manager.
 */
public class NpPacketStreamerImpl implements NpPacketStreamer
{
    private final NpStreamingResourceHelper m_helper;
    private final PacketSenderProvider<? super NPPacket> m_provider;

    public NpPacketStreamerImpl( NpStreamingResourceHelper helper,
                                 PacketSenderProvider<? super NPPacket> provider )
    {
        m_helper = helper;
        m_provider = provider;
    }

    public NpStreamingResourceHelper getResourceHelper()
    {
        return m_helper;
    }

    /**
     * Private, so derived classes cannot call this method.
     */
    private PacketSender<? super NPPacket> getPacketSender()
    {
        return m_provider.getPacketSender();
    }

    /**
     * Whether streaming is enabled in the resource helper.
     */
    public final boolean isStreamingEnabled()
    {
        return getResourceHelper().isEnabled();
    }

    /**
     * Is the packet sender started?
     */
    protected boolean isPacketSenderStarted()
    {
        PacketSender<? super NPPacket> packetSender = getPacketSender();
        // If the provider yields no sender, the sender counts as not started.
        return packetSender != null &&
               packetSender.isRunningOk();
    }

    @Override
    public void streamNpPacket( NPPacket packet )
    {
        // The provider is asked again for the sender each time it is used below.
        PacketSender<? super NPPacket> packetSender = getPacketSender();
        // If either check fails, the packet is dropped without notice. A resend sent to the
        // secondary queue is dropped if that queue is full, and all other packets go to the
        // sender's own put.
        if( isStreamingEnabled() && isPacketSenderStarted() )
        {
            //use the secondary queue if requested and the packet is a resend
            if( packetSender.allowSecondaryQueue() && packet.isRetx() &&
                getPacketSender().getSecondaryQueue() != null )
                getPacketSender().getSecondaryQueue().putPacketNowOrDropIfFull( packet );
            else
                getPacketSender().put( packet );
        }

    }
}
