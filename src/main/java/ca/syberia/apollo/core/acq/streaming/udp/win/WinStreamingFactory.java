/*
 * Builds the parts of WIN streaming over a socket source: a packet sender with a throttle, a UDP
 * receiver that passes bytes to a handler, and a retransmission request handler. The handler is
 * bound to a given sender, so the requests it receives resend that sender's packets.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.udp.StreamingFactory;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.net.udp.SocketSource;

import java.io.IOException;

public interface WinStreamingFactory extends StreamingFactory
{
  public WinPacketSender createPacketSender
  (
    SocketSource socketSource,
    WinStreamingResourceHelper resourceHelper,
    StreamThrottle streamThrottle
  )
    throws IOException;

  public UdpByteReceiver createUdpByteReceiver(SocketSource socketSource, ByteReceiver handler) throws IOException;

  public ReTxRequestHandler createReTxRequestHandler(WinPacketSender winPacketSender);
}
