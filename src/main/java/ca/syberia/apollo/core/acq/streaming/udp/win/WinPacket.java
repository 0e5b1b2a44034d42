/*
 * Declares a packet that can be broken into several smaller packets when it exceeds a size limit.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.packet.core.Packet;

import java.util.Collection;

public interface WinPacket extends Packet
{
  public Collection<? extends WinPacket> split(int maxPacketSize);
}
