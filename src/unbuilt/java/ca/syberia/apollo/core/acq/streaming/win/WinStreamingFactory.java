/*
 * Builds the three pieces of Win streaming networking: a packet sender for a host and port, a UDP
 * receiver feeding a ByteReceiver, and a retransmission request handler bound to a given sender.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;

public interface WinStreamingFactory {
  
  public WinPacketSender createPacketSender(
      DatagramSocket socket,
      String host_address,
      int port_number) throws IOException;
  
  public AbstractUdpByteReceiver createAbstractUdpByteReceiver(
      DatagramSocket socket,
      ByteReceiver receiver) throws IOException;
  
  public WinReTxRequestHandler createReTxRequestHandler(
      WinPacketSender winPacketSender);

}
