/*
 * Sends WIN packets, splitting any packet that is too large and numbering each piece with a
 * sequence number that cycles from 0 to 255. Every packet handed to the superclass is kept in a
 * 256-slot array indexed by its sequence number, so a later retransmission request for that number
 * can find it. The maximum size is read lazily from configuration and re-read when the
 * configuration is updated. put and reTxPacket are synchronized because both advance the shared
 * counter and write the shared array.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.PacketSenderImpl;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class WinPacketSender extends PacketSenderImpl<WinPacket>
{
  /**
   * Size of the resend array and the wrap point of sequence numbers, so a slot is overwritten
   * after 256 further sends.
   */
  private static final int MAX_PACKETS = 256;

  private final WinTransportPacket[] m_sentPackets;

  private int m_sequenceNumber;

  private int m_cachedMaxPacketSize = -1;


  /**
   * Used by recreate; the new sender shares the same array reference, so it can still retransmit
   * packets the old sender sent.
   */
  private WinPacketSender(WinPacketSender original)
  {
    super(original);

    m_sentPackets = original.m_sentPackets;
    m_sequenceNumber = original.m_sequenceNumber;
    m_cachedMaxPacketSize = original.m_cachedMaxPacketSize;
  }


  public WinPacketSender(String name, PrioritizedPacketStreamer<WinPacket> streamer)
    {
      super(name, streamer);

      m_sentPackets = new WinTransportPacket[MAX_PACKETS];
    }


  @Override
  protected WinPacketSender recreate()
  {
    return new WinPacketSender(this);
  }


  /**
   * -1 marks "not yet read", so configuration is read on first use.
   */
  private int getMaxPacketSize()
  {
    if (m_cachedMaxPacketSize == -1)
    {
      setMaxPacketSize();
    }

    return m_cachedMaxPacketSize;
  }


  private void setMaxPacketSize()
  {
    NmxField value = ConfigServiceFinder.getValueByName
    (
      PredefinedTokens.RESOURCE_WINSTREAMING_MAX_PACKET_SIZE_URI
    );

    // Falls back to 1500 bytes when configuration has no value.
    m_cachedMaxPacketSize = (value == null) ? 1500 : ((NmxNumber) value).intValue();
  }


  /**
   * Split the packet that is being sent if it is larger than the maximum allowed packet size
   *
   * @param packet
   *       The packet to send
   * @return
   *      The packet or list of packets that should be sent. If the packet was too large,
   *      the list will have multiple packets. Otherwise, only the given packet will be in the list.
   */
  private Collection<WinPacket> splitPacketIfNeeded(WinPacket packet)
  {
    int maxPacketSize = getMaxPacketSize();

    Collection<WinPacket> result = new ArrayList<WinPacket>(1);

    // Example with a limit of 1500: a 1499-byte packet is split because 1501 > 1500, while a
    // 1498-byte packet is sent whole.
    if(packet.getSize()+2 > maxPacketSize)
    {
      if(Log.isVerbose())
      {
        Log.verbose
        (
          this,
          1,
          "Splitting WinPacket" +
            '@' +
            DateFormatterImpl.get("ss").formatNanos(packet.getTime()) +
            "s into individual channels because it is larger than " +
            maxPacketSize + " bytes"
        );
      }

      // split may return the original packet unchanged when it holds a single channel, so the
      // result can still be larger than the limit.
      result.addAll(packet.split(maxPacketSize));
    }
    else
    {
      result.add(packet);
    }

    return result;
  }


  @Override
  public synchronized void put(WinPacket packet)
  {
    for (WinPacket next : splitPacketIfNeeded(packet))
    {
      // Each piece takes its own sequence number, so one split packet uses several consecutive
      // numbers.
      WinTransportPacket transportPacket = new WinTransportPacket(next, nextSequenceNumber());

      super.put(transportPacket);

      m_sentPackets[transportPacket.getSeqNo()] = transportPacket;
    }
  }


  /**
   * Returns the current number and then advances it; after 255 is returned the counter wraps to 0.
   */
  private int nextSequenceNumber()
  {
    int number = m_sequenceNumber;

    m_sequenceNumber++;

    if (m_sequenceNumber >= MAX_PACKETS)
    {
      m_sequenceNumber = 0;
    }

    return number;
  }


  /**
   * Re-Transmit packet
   *
   * @param sequenceNumber
   *          Sequence number of packet to Re-Transmit
   */
  public synchronized void reTxPacket(final int sequenceNumber)
  {
    // A slot is null until a packet has been sent with that number.
    WinTransportPacket previousTransportPacket = m_sentPackets[sequenceNumber];

    if(previousTransportPacket != null)
    {
      // The resend gets a fresh sequence number and also carries the requested number; storing it
      // lets the resend itself be requested again.
      WinTransportPacket transportPacket =
        new WinTransportPacket(previousTransportPacket.getWinPacket(), nextSequenceNumber(), sequenceNumber);

      super.put(transportPacket);

      m_sentPackets[transportPacket.getSeqNo()] = transportPacket;
    }
  }


  @Override
  public void updateConfiguration() throws Exception
  {
    super.updateConfiguration();

    // Re-reads the size limit at once, so a changed value takes effect without waiting for the
    // lazy read.
    setMaxPacketSize();
  }
}
