/*
 * Wraps a WinPacket with a two-byte transport header. write emits the current and former sequence
 * numbers as single bytes and then the wrapped packet, so getSize adds the header length. Time
 * comes from the wrapped packet, and getSeqNo returns the current number.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

public class WinTransportPacket implements WinPacket {

   private final WinPacket m_winPacket;
   private final int       m_sequenceNumber;
   private final int       m_formerSequenceNumber;

   public static final int WINTRANSPORT_HEADER_SIZE = 2;

   public WinTransportPacket(final WinPacket packet, final int sequenceNumber) {
      // Without a former number, both header bytes carry the same sequence number.
      this(packet, sequenceNumber, sequenceNumber);
   }

   public WinTransportPacket(final WinPacket packet,
                             final int sequenceNumber,
                             final int formerSequenceNumber) {
      m_winPacket = packet;
      m_sequenceNumber = sequenceNumber;
      m_formerSequenceNumber = formerSequenceNumber;
   }

   public boolean isCommandPacket() {
      return false;
   }

   public WinPacket getWinPacket() {
      return m_winPacket;
   }

   @Override
   public BandId getBandId() throws NPException {
      return null;
   }

   @Override
   public int getSeqNo() {
      return m_sequenceNumber;
   }

   @Override
   public long getTime() {
      return m_winPacket.getTime();
   }

   @Override
   public ByteArray getByteArray() {
      return null;
   }

   @Override
   public int getSize() {
      return m_winPacket.getSize() + WINTRANSPORT_HEADER_SIZE;
   }

   @Override
   public void write(final DataOutput stream) throws IOException {
      // writeByte keeps only the low 8 bits, so for example a sequence number of 300 is written as
      // 44.
      stream.writeByte(m_sequenceNumber);
      stream.writeByte(m_formerSequenceNumber);
      m_winPacket.write(stream);
   }

   @Override
   public Collection<? extends WinPacket> split(final int maxPacketSize) {
      return null;
   }

}
