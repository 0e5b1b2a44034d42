/*
 * Builds WIN streaming parts over a caller-supplied socket. Each packet sender gets a fresh
 * retransmission queue of 100 packets and a UdpDataSender aimed at the destination. Receivers get
 * the receive buffer size given at construction. Request handlers are created directly around the
 * given WinPacketSender.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;

public class WinStreamingFactoryImpl implements WinStreamingFactory
{
    /**
     * Capacity of the retransmission queue; each createPacketSender call builds its own queue of
     * this size.
     */
    private final static int RETX_QUEUE_LENGTH = 100;
    
    /**
     * Used only by createAbstractUdpByteReceiver.
     */
    private final int m_receiveBufferSize;
    
    public WinStreamingFactoryImpl(int receiveBufferSize)
    {
        m_receiveBufferSize = receiveBufferSize;
    }
    
    /* (non-Javadoc)
     * @see ca.syberia.apollo.core.acq.streaming.win.WinStreamingFactory#createPacketSender(java.net.DatagramSocket, java.lang.String, int)
     */
    public PacketSender createPacketSender(DatagramSocket socket, String destinationAddress, int destinationPort) throws IOException
    {
//      Create a retx queue.
        PacketQueue retxPacketQueue = new PacketQueue(RETX_QUEUE_LENGTH);
        UdpDataSender sender = new UdpDataSender(socket, destinationAddress, destinationPort);
        // The same UdpDataSender instance fills two constructor parameters of WinPacketSender,
        // alongside the new retransmission queue.
        PacketSender packetSender = new WinPacketSender(sender, retxPacketQueue, sender);
        return packetSender;
    }
    
    /* (non-Javadoc)
     * @see ca.syberia.apollo.core.acq.streaming.win.WinStreamingFactory#createAbstractUdpByteReceiver(java.net.DatagramSocket, ca.syberia.apollo.core.nt.ByteReceiver)
     */
    public AbstractUdpByteReceiver createAbstractUdpByteReceiver(DatagramSocket socket, ByteReceiver receiver) throws IOException
    {
        // Incoming bytes go to the given receiver, for example a WinReTxRequestHandler, using the
        // buffer size fixed at construction.
        return new UdpByteReceiver(socket, receiver, m_receiveBufferSize);
    }

    /* (non-Javadoc)
     * @see ca.syberia.apollo.core.acq.streaming.win.WinStreamingFactory#createReTxRequestHandler(ca.syberia.apollo.core.acq.streaming.win.WinPacketSender)
     */
    public WinReTxRequestHandler createReTxRequestHandler(WinPacketSender winPacketSender)
    {
        return new WinReTxRequestHandler(winPacketSender);
    }

}
