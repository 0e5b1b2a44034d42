/*
 * Builds the send and receive pipelines for NP streaming over UDP from an NtFactory given at
 * construction. createPacketSender resolves the destination from the resource helper. It then
 * nests a filtering, short-term, throttling and UDP streamer chain around an NT block sender, and
 * wraps the chain in a named PacketSender with a bounded queue. createUdpByteReceiver puts an NT
 * fragment receiver in front of the caller's block receiver and has the NtFactory bind it to the
 * socket source. Every UDP and NT object comes from the same NtFactory, and the class holds no
 * state beyond that reference.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.PacketSenderImpl;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.np.NpPacketQueue;
import ca.syberia.apollo.core.acq.streaming.np.ShortTermCompletePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.filter.FilteringPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.np.filter.MatcherProvider;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottlePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.udp.UdpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.NtBlockReceiver;
import ca.syberia.apollo.core.nt.NtConfig;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.apollo.core.nt.NtFragmentReceiver;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.util.StringHelper;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Implementation of an NP UDP PacketSender factory.
 * 
 */
public class NpUdpStreamingFactoryImpl extends AbstractNpStreamingFactory implements NpUdpStreamingFactory
{

    /**
     * Source of every UDP and NT object built here; set once in the constructor and never
     * replaced.
     */
    private final NtFactory m_ntFactory;
    
    public NpUdpStreamingFactoryImpl( final NtFactory ntFactory )
    {
        m_ntFactory = ntFactory;
    }
    
    public final PacketSender<NmxPacket> createPacketSender( final String name, 
                                                             final SocketSource socketSource,
                                                             final NpUdpStreamingResourceHelper helper, 
                                                             final StreamThrottle throttle )
        throws UnknownHostException
    {
        // The matcher is derived from the helper's configuration and is given to the outermost,
        // filtering streamer.
        final MatcherProvider matcher = createMatcher( helper );
        // May be null if the configuration could not be read; an UnknownHostException from the
        // lookup propagates out of this method.
        UdpDestination destination = helper.getDestination();
        
        // Sized by the base class's retransmission queue length, and held only by the innermost
        // UDP streamer.
        final NpPacketQueue retxPacketQueue = new NpPacketQueue( getReTxQueueLength() );
        
        final UdpDataSender udpsender = getNtFactory().createUdpDataSender( socketSource, destination );
        // The NT block sender writes through the same udpsender that the innermost streamer also
        // receives directly.
        final ByteConsumer ntSender = getNtFactory().createNtBlockSender( udpsender, helper );
        // Nesting order: filtering outermost, then short-term completion, then the throttle, with
        // the UDP streamer innermost holding the retransmission queue and both senders.
        final PrioritizedPacketStreamer<NmxPacket> streamer =
                new FilteringPrioritizedPacketStreamer<NmxPacket>( matcher,
                        new ShortTermCompletePrioritizedPacketStreamer<NmxPacket>(helper, 
                            new ThrottlePrioritizedPacketStreamer<NmxPacket>( throttle, 
                                new UdpPrioritizedPacketStreamer<NmxPacket>( helper, retxPacketQueue, ntSender, udpsender ) ) ) );

        // The thread name combines a fixed prefix with the caller's name, and the queue cap comes
        // from the overridable getMaxPacketSenderQueueLength.
        final PacketSender<NmxPacket> sender =
                new PacketSenderImpl<NmxPacket>(StringHelper.getThreadName( "NpUdpPacketSender", name ),
                        streamer, getMaxPacketSenderQueueLength());

        return sender;
    }
    
    /**
     * Subclasses override this to change the sender queue cap; here it is 500 entries.
     */
    protected int getMaxPacketSenderQueueLength()
    {
        return 500;
    }

    public UdpByteReceiver createUdpByteReceiver( final String name, 
                                                  final SocketSource socketSource,
                                                  final NtBlockReceiver receiver,
                                                  final NtConfig ntConfig )
        throws IOException
    {
        // The fragment receiver forwards to the caller's block receiver, and the byte receiver is
        // tied to the socket source under a thread name prefixed NpCommandReceiver.
        final NtFragmentReceiver ntReceiver = getNtFactory().createNtFragmentReceiver( receiver );
        final UdpByteReceiver npReceiver = getNtFactory().createUdpByteReceiver(
                StringHelper.getThreadName( "NpCommandReceiver", name ), 
                socketSource, ntReceiver);

        return npReceiver;
    }

    private NtFactory getNtFactory()
    {
        return m_ntFactory;
    }
}
