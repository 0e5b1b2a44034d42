/*
 * Wires the concrete streaming objects. A sender sends packets through a UdpDataSender and gets
 * its own 100-packet secondary queue for resends. The receiver reads into a small buffer. The
 * request handler is tied to a given sender.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.apollo.core.nt.UdpDataSender;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;

public class WinStreamingFactoryImpl implements WinStreamingFactory {

  // length of the secondary packet queue kept for retransmissions
  private static final int RETX_QUEUE_LENGTH = 100;

  /**
   * Receive buffer size for incoming retransmission requests; WinReTxRequestHandler reads only the
   * first byte of each.
   */
  private static final int RETX_RECV_BUF_SIZE = 32;
  
  public WinPacketSender createPacketSender(
      DatagramSocket socket, String host_address, int port_number 
      ) throws IOException {

    // Each sender gets its own new queue, so senders do not share packets for retransmission.
    PacketQueue secondaryPacketQueue = new PacketQueue(RETX_QUEUE_LENGTH);

    UdpDataSender udpsender = 
      new UdpDataSender(socket, host_address, port_number);
    // The same UdpDataSender is passed as both the first and the third constructor argument.
    WinPacketSender sender = 
      new WinPacketSender(udpsender, secondaryPacketQueue, udpsender);
    
    return sender;
  }
  
  public AbstractUdpByteReceiver createAbstractUdpByteReceiver(
      DatagramSocket socket, ByteReceiver receiver) throws IOException {

    return new UdpByteReceiver(socket, receiver, RETX_RECV_BUF_SIZE);

  }
  
  public WinReTxRequestHandler createReTxRequestHandler(
      WinPacketSender winPacketSender) {

    return new WinReTxRequestHandler(winPacketSender);

  }

}
