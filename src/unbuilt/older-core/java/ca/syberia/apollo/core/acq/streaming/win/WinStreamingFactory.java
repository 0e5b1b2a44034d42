/*
 * Supplies the three parts of WIN streaming: a packet sender aimed at a destination address and
 * port, a UDP receiver that passes incoming bytes to a ByteReceiver, and a retransmission request
 * handler bound to a WinPacketSender. The sender and receiver are each built over a DatagramSocket
 * supplied by the caller.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;

public interface WinStreamingFactory
{
    /**Creates the packet sender*/
    public PacketSender createPacketSender(DatagramSocket socket, String ipAddress, int port) throws IOException;

    /**Creates the ReTx packet receiver*/
    public AbstractUdpByteReceiver createAbstractUdpByteReceiver(DatagramSocket socket, ByteReceiver bytereceiver) throws IOException;
    
    /**Creates the ReTxReqHandler*/
    public WinReTxRequestHandler createReTxRequestHandler(WinPacketSender winPacketSender);
}
