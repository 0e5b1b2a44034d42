/*
 * Declares the two socket-side pieces an NP streaming service needs: a throttled sender of NMX
 * packets, and a UDP byte receiver that feeds NT blocks to a given receiver.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.np.NpStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.NtBlockReceiver;
import ca.syberia.apollo.core.nt.NtConfig;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.core.NmxPacket;

import java.io.IOException;

/**
 * Creates packet senders and UDP byte receivers.
 * 
 */
public interface NpUdpStreamingFactory extends NpStreamingFactory
{
    /**
     * The helper supplies both the destination and the settings for the sender chain, and the
     * throttle limits its output.
     */
    PacketSender<NmxPacket> createPacketSender( final String name, final SocketSource socketSource, 
            final NpUdpStreamingResourceHelper helper, final StreamThrottle throttle ) throws IOException;
    
    /**
     * The NtConfig and the block receiver are passed through to whatever the implementation builds
     * for reading the socket.
     */
    UdpByteReceiver createUdpByteReceiver( final String name, final SocketSource socketSource, 
            final NtBlockReceiver receiver, final NtConfig ntConfig )
        throws IOException;
}
