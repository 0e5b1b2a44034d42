/*
 * Builds the sending and receiving pieces that stream WIN packets over a shared UDP socket.
 * createPacketSender reads the destination from the resource helper and opens a sender on the
 * shared socket. It puts a UDP streamer, which gets a secondary queue of RETX_QUEUE_LENGTH
 * packets, behind the given throttle, and wraps the result in a WinPacketSender named after the
 * destination's address and port. createUdpByteReceiver opens a receiver on the same kind of
 * shared socket, and createReTxRequestHandler binds a handler to an existing WinPacketSender.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.AbstractStreamingFactory;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.throttle.ThrottlePrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.udp.UdpPrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.apollo.core.nt.SharedSocketUdpByteReceiver;
import ca.syberia.apollo.core.nt.SharedSocketUdpDataSender;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.StringHelper;

import java.io.IOException;

public class WinStreamingFactoryImpl extends AbstractStreamingFactory implements
        WinStreamingFactory {

    /**
     * Capacity of the PacketQueue that createPacketSender passes to the UDP streamer as its
     * secondary queue.
     */
    private final static int RETX_QUEUE_LENGTH = 100;
    /**
     * Size argument passed to the shared-socket receiver; SharedSocketUdpByteReceiver decides what
     * the size applies to.
     */
    private final static int RETX_RECV_BUF_SIZE = 32;

    @Override
    public WinPacketSender createPacketSender(SocketSource socket,
            WinStreamingResourceHelper helper, StreamThrottle throttle) throws IOException {

        PacketQueue<WinPacket> secondaryPacketQueue =
                new PacketQueue<WinPacket>(RETX_QUEUE_LENGTH);

        // getDestination can throw UnknownHostException, a subclass of IOException, so a bad
        // configured address leaves this method through its throws clause before any socket sender
        // is made.
        UdpDestination destination = helper.getDestination();

        UdpDataSender udpsender = SharedSocketUdpDataSender.createSharedSocketSender(
                socket, destination);
        
        // The second argument is the address text, a ':' and the port, for example ending in
        // ":32888" with the owner's default port.
        String name = StringHelper.getThreadName("WinPacketSender",
            destination.getIpAddress().toString() + ':' +
            destination.getPort());
        
        PrioritizedPacketStreamer<WinPacket> streamer =
                // the throttle wraps the UDP streamer
                new ThrottlePrioritizedPacketStreamer<WinPacket>(
                        throttle,
                        new UdpPrioritizedPacketStreamer<WinPacket>(helper, secondaryPacketQueue,
                                udpsender, udpsender)
                );

        WinPacketSender sender = new WinPacketSender(
                name,
                streamer
        );

        return sender;
    }

    @Override
    public UdpByteReceiver createUdpByteReceiver(SocketSource socket, ByteReceiver receiver)
            throws IOException {
        return SharedSocketUdpByteReceiver.createSharedSocketReceiver(
                "WinStreamingUdpByteReceiver", socket, receiver, RETX_RECV_BUF_SIZE);
    }

    @Override
    public ReTxRequestHandler createReTxRequestHandler(WinPacketSender winPacketSender) {
        return new WinReTxRequestHandler(winPacketSender);
    }
}
