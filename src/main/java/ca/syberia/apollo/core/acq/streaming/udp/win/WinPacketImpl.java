package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.BcdArrayDate;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One second of samples for several channels, one ChannelBlock per channel number. The packet is
 * complete once channelsExpected blocks have each filled sampleRate samples.
 */
public class WinPacketImpl implements WinPacket
{
  private final Map<Integer, ChannelBlock> m_channelBlocks;

  private int m_channelsComplete;

  private final int m_channelsExpected;

  private final int m_utcOffset;

  private boolean m_hasTimeTear = false;

  private final long m_timeNanos;

  private long m_lastTouched;

  private ByteArrayOutputStream m_stream = null;

  public WinPacketImpl(long timeInNanos, int channelsExpected)
  {
    this(timeInNanos, channelsExpected, 0);
  }

  public WinPacketImpl(long timeInNanos, int channelsExpected, int utcOffset)
  {
    m_timeNanos = timeInNanos;
    m_channelBlocks = new HashMap<Integer, ChannelBlock>();
    m_channelsExpected = channelsExpected;
    m_lastTouched = Time.nowNanos();
    m_utcOffset = utcOffset;
  }

  /**
   * Used by split: the new packet holds the source packet's block object for that channel, not a
   * copy, and expects one channel.
   */
  protected WinPacketImpl(WinPacketImpl packet, Integer channeNumber)
  {
    m_timeNanos = packet.getTime();
    m_channelsExpected = 1;
    m_utcOffset = packet.m_utcOffset;
    m_lastTouched = packet.getLastTouched();
    m_channelBlocks = new HashMap<Integer, ChannelBlock>();
    m_channelBlocks.put(channeNumber, packet.m_channelBlocks.get(channeNumber));
    m_channelsComplete = packet.m_channelBlocks.get(channeNumber).isComplete() ? 1 : 0;
  }

  public boolean isCommandPacket()
  {
    return false;
  }

  public long getLastTouched()
  {
    return m_lastTouched;
  }

  @Override
  public long getTime()
  {
    return m_timeNanos;
  }

  public long getTimeWholeSeconds()
  {
    return Time.nanosToSeconds(m_timeNanos);
  }

  @Override
  public ByteArray getByteArray()
  {
    return null;
  }

  @Override
  public void write(DataOutput out) throws IOException
  {
    if(m_stream == null)
    {
      m_stream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(m_stream);

      // The header is the packet time as a BCD date, shifted by m_utcOffset hours; for example an
      // offset of 9 adds 32,400,000 ms. It is built once and reused on later writes.
      stream.write(BcdArrayDate.toBcdArrayDate(Time.nanosToMillis(m_timeNanos) + m_utcOffset * 3600L * 1000));
    }

    out.write(m_stream.toByteArray());

    // Blocks are written in ascending channel number so the output does not depend on HashMap
    // order.
    List<Integer> keys = new ArrayList<Integer>(m_channelBlocks.keySet());

    Collections.sort(keys);

    for(Integer integer: keys)
    {
      ChannelBlock block = m_channelBlocks.get(integer);

      block.write(out);
    }
  }

  @Override
  public int getSize()
  {
    // An incomplete packet reports -1. A complete one is measured by serializing it, which also
    // encodes and caches every channel block.
    if(!isComplete())
    {
      return -1;
    }

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(stream);

    try
    {
      this.write(out);
    }
    catch (IOException e)
    {
      // On failure the size returned is only the bytes written before the error.
      Log.error(this, 6, "Could not write output stream to calculate size.");
    }

    return stream.size();
  }

  @Override
  public Collection<WinPacketImpl> split(int maxPacketSize)
  {
    if(!isComplete())
    {
      throw new IllegalStateException("Cannot split the WinPacket until it is complete.");
    }

    final Collection<WinPacketImpl> ret = new ArrayList<WinPacketImpl>(2);
    final List<Integer> keys = new ArrayList<Integer>(m_channelBlocks.keySet());

    // A single channel cannot be divided, so the packet itself is returned even though it is still
    // over the limit. With several channels it is always split one per channel, whatever
    // maxPacketSize is.
    if(keys.size() == 1)
    {
      ret.add(this);
      Log.warning
      (
          this,
          5,
          "WinPacket" + '@' + DateFormatterImpl.get("ss").formatNanos(getTime()) + "s is larger than " + maxPacketSize
            + " bytes but cannot be split because it has a single channel."
      );
    }
    else
    {
      Collections.sort(keys);

      for(Integer channelNumber : keys)
      {
        ret.add(new WinPacketImpl(this, channelNumber));
      }
    }

    return ret;
  }

  @Override
  public BandId getBandId() throws NPException
  {
    return null;
  }

  public boolean hasTimeTear()
  {
    return m_hasTimeTear;
  }

  public boolean isComplete()
  {
    return m_channelsExpected == m_channelsComplete;
  }

  /**
   * Returns true only on the call that completes the last expected channel. A block reports
   * completion once, so m_channelsComplete is not counted twice for the same channel.
   */
  public boolean addData(int channelId, int npSampleRate, int[] npData, PacketRange packetRange)
  {
    Integer channelNumber = Integer.valueOf(channelId);

    ChannelBlock block = m_channelBlocks.get(channelNumber);

    if(block == null)
    {
      block = new ChannelBlock(channelId, npSampleRate);

      m_channelBlocks.put(channelNumber, block);
    }

    // Updated even when the block rejects the data.
    m_lastTouched = Time.nowNanos();

    if(block.addData(npData, packetRange))
    {
      m_channelsComplete++;

      if(m_channelsComplete == m_channelsExpected)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Once set, every block rejects further data, so this packet never becomes complete.
   */
  protected void setTimeTear()
  {
    if (Log.isDebug())
    {
      Log.debug(this, 2, toString() + " has a time tear.");
    }

    m_hasTimeTear = true;
  }

  @Override
  public int getSeqNo()
  {
    return -1;
  }

  @Override
  public String toString()
  {
    // Shows whole seconds only; the fractional part of the time is dropped.
    return '@' + DateFormats.getISO8601NoZone().format(Time.secondsToMillis(getTimeWholeSeconds()));
  }

  /**
   * Class used to hold samples for one channel.
   *
   */
  public class ChannelBlock
  {
    /**
     * Sample size (0 = Nibble, 1 = Byte, 2 = Short, 3 = 3 bytes, 4 = Integer)
     */
    private int m_sampleSize;

    /**
     * Number of complete samples.
     */
    private int m_numSamples;

    /**
     * Which sample positions have been filled.
     */
    private final boolean[] m_filled;

    /**
     * ByteArrayOutputStream after the block has been encoded.
     */
    private ByteArrayOutputStream m_blockStream = null;

    /**
     * Temporary array of samples that will be encoded into the block stream
     */
    private int[] m_samples;

    /**
     * Sample rate of this channel.
     */
    private final int m_sampleRate;

    /**
     * Channel Id of this Channel Block
     */
    private final int m_channelId;

    /**
     * PacketRangeList of all the np packets received.
     */
    private final PacketRangeList<PacketRange> m_packetRangeList;

    /**
     * Sequence number finder
     */
    private final PacketRangeSeqFinder m_finder;


    /**
     * Constructor
     *
     * @param channelId
     *       Channel Id of the channel
     * @param sampleRate
     *       Sample Rate of the channel
     */
    ChannelBlock(int channelId, int sampleRate)
    {
      m_channelId = channelId;
      m_sampleRate = sampleRate;
      // The block holds exactly one second of samples: sampleRate entries.
      m_samples = new int[sampleRate];
      m_filled = new boolean[sampleRate];
      m_packetRangeList = new PacketRangeList<PacketRange>();
      m_finder = new PacketRangeSeqFinder();
    }

    /**
     * Write this ChannelBlock object to a DataOutput stream
     *
     * @param out
     *       The DataOutput stream
     * @throws IOException
     *        If there is a problem writing the data to the stream
     */
    void write(DataOutput out) throws IOException
    {
      // After the first encoding the bytes are cached and m_samples is released, so later writes
      // reuse the same bytes.
      if(m_blockStream != null || m_samples == null)
      {
        out.write(m_blockStream.toByteArray());

        return;
      }

      ByteArrayOutputStream cachedStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(cachedStream);

      int[] differences = createDifferences();

      // The second short packs the sample size code in the top 4 bits and the rate in the low 12.
      // For example, size 2 at rate 100 gives 0x2064. The rate must fit in 12 bits (at most 4095)
      // or it spills into the size bits.
      stream.writeShort(m_channelId);
      stream.writeShort((m_sampleSize << 12) | m_sampleRate);
      // The first sample is written in full; every later sample is written as its difference from
      // the previous one.
      stream.writeInt(m_samples[0]);

      switch (m_sampleSize)
      {
        // Two 4-bit differences per byte, the earlier one in the high nibble. With rate 100 there
        // are 99 differences: 49 full bytes plus one byte whose low nibble is zero, 50 bytes in
        // all.
        case 0:
        {
          int i;
          for (i = 1; i < m_sampleRate - 1; i += 2)
          {
            stream.writeByte((differences[i] << 4) | (differences[i + 1] & 0xF));
          }

          if (i == m_sampleRate - 1)
          {
            stream.writeByte(differences[i] << 4);
          }

          break;
        }
        case 1:
          for (int i = 1; i < m_sampleRate; i++)
          {
            stream.writeByte(differences[i]);
          }
          break;
        case 2:
          for (int i = 1; i < m_sampleRate; i++)
          {
            stream.writeShort(differences[i]);
          }
          break;
        case 3:
          for (int i = 1; i < m_sampleRate; i++)
          {
            // Three bytes, big-endian: bits 16 to 23 first, then the low 16 bits.
            stream.writeByte(differences[i] >> 16);
            stream.writeShort(differences[i] & 0xFFFF);
          }
          break;
        case 4:
          for (int i = 1; i < m_sampleRate; i++)
          {
            stream.writeInt(differences[i]);
          }
          break;
      }

      // m_samples is released, so this block cannot be encoded again or take more samples.
      m_blockStream = cachedStream;
      m_samples = null;

      out.write(m_blockStream.toByteArray());
    }

    /**
     * Create the difference array from the samples array
     *
     * @return
     *      A difference array
     */
    private int[] createDifferences()
    {
      // differences[0] is never set and stays 0; the first sample is written separately.
      int[] differences = new int[m_sampleRate];

      // Both extremes start at 0, so the chosen width always covers zero as well as the actual
      // differences.
      int maximumDifference = 0;
      int minimumDifference = 0;
      int previousSample = m_samples[0];

      for (int i = 1; i < m_sampleRate; i++)
      {
        int currentSample = m_samples[i];
        int difference = currentSample - previousSample;
        differences[i] = difference;

        previousSample = currentSample;

        if (difference > maximumDifference)
        {
          maximumDifference = difference;
        }
        else if(difference < minimumDifference)
        {
          minimumDifference = difference;
        }
      }

      // Each test asks whether both extremes fit in a signed field. Clearing the low bits must
      // leave all zeros (non-negative) or all ones (negative). The ranges are -8..7 for a nibble,
      // -128..127 for a byte, -32768..32767 for a short and -8388608..8388607 for 3 bytes;
      // anything wider uses 4 bytes.
      if ((((minimumDifference & ~0x7) == 0xfffffff8) || ((minimumDifference & ~0x7) == 0))
          && (((maximumDifference & ~0x7) == 0xfffffff8) || ((maximumDifference & ~0x7) == 0)))
      {
        m_sampleSize = 0;
      }
      else if ((((minimumDifference & ~0x7F) == 0xFFFFFF80) || ((minimumDifference & ~0x7F) == 0))
          && (((maximumDifference & ~0x7F) == 0xFFFFFF80) || ((maximumDifference & ~0x7F) == 0)))
      {
        m_sampleSize = 1;
      }
      else if ((((minimumDifference & ~0x7FFF) == 0xFFFF8000) || ((minimumDifference & ~0x7FFF) == 0))
          && (((maximumDifference & ~0x7FFF) == 0xFFFF8000) || ((maximumDifference & ~0x7FFF) == 0)))

      {
        m_sampleSize = 2;
      }
      else if ((((minimumDifference & ~0x7FFFFF) == 0xFF800000) || ((minimumDifference & ~0x7FFFFF) == 0))
          && (((maximumDifference & ~0x7FFFFF) == 0xFF800000) || ((maximumDifference & ~0x7FFFFF) == 0)))
      {
        m_sampleSize = 3;
      }
      else
      {
        m_sampleSize = 4;
      }

      return differences;
    }

    /**
     * Add data to the channel block
     *
     * @param npData
     *       The data to add to the channel block
     * @param packetRange
     *       The packet range this data came from
     * @return
     *      True if we have filled up this channel block.
     */
    boolean addData(int[] npData, PacketRange packetRange)
    {
      if(WinPacketImpl.this.hasTimeTear())
      {
        return false;
      }

      if(npData == null)
      {
        Log.warning(this, 4, "No Data to add to packet!");

        return false;
      }

      if(isComplete())
      {
        Log.error(this, 3, "Trying to add data to an already full channel block.");

        return false;
      }

      // If a stored range holds the sequence number just before or after this one but is not
      // adjoining in time, the data has a gap. The packet is marked as torn and the data is
      // dropped.
      int prevSeqNo = packetRange.getFirstSeqNo() - 1;

      if(haveSeqNo(prevSeqNo)){
        PacketRange prevPacketRange = getPacketRange(prevSeqNo);
        if(prevPacketRange != null && !prevPacketRange.isAdjoining(packetRange))
        {
          WinPacketImpl.this.setTimeTear();
          return false;
        }
      }

      int nextSeqNo = packetRange.getLastSeqNo() + 1;

      if(haveSeqNo(nextSeqNo)){
        PacketRange nextPacketRange = getPacketRange(nextSeqNo);
        if(nextPacketRange != null && !nextPacketRange.isAdjoining(packetRange))
        {
          WinPacketImpl.this.setTimeTear();
          return false;
        }
      }

      // The range is recorded before the samples are copied.
      m_packetRangeList.add(packetRange);

      int npOffset;
      int winOffset;
      // The offset is the WIN packet time minus the NP packet start. If positive, the NP packet
      // began earlier and its leading samples are skipped. For example, at rate 100 an NP start
      // 0.25 s earlier skips 25 samples. If negative, the NP samples are placed that many slots
      // into the block.
      long timeOffset = WinPacketImpl.this.getTime() - packetRange.getStartTime();


      if(timeOffset < 0) // Win packet time is earlier than start of packet.
      {
        npOffset = 0;
        winOffset = (int)(-1 * Time.nanosToSeconds(timeOffset * m_sampleRate));
      }
      else
      {
        npOffset = (int)Time.nanosToSeconds(timeOffset * m_sampleRate);
        winOffset = 0;
      }

      int length = npData.length - npOffset;

      // Samples past the end of this one-second block are not copied here.
      if(length > (m_sampleRate - winOffset))
      {
        length = (m_sampleRate - winOffset);
      }

      System.arraycopy(npData, npOffset, m_samples, winOffset, length);

      // Completion counts distinct positions filled, so overlapping data is counted once.
      for(int i = winOffset; i < winOffset + length; i++)
      {
        if(!m_filled[i])
        {
          m_filled[i] = true;
          m_numSamples++;
        }
      }

      if(isComplete())
      {
        return true;
      }

      return false;
    }

    /**
     * is this channel block complete
     *
     * @return
     *     True if the number of samples received is equal to the sample rate for this channel
     */
    boolean isComplete()
    {
      return m_numSamples == m_sampleRate;
    }

    /**
     * Does this ChannelBlock have the PacketRange for the sequence number given
     *
     * @param seqNo
     *        The sequence number
     * @return
     *       True if we have a PR with seqNo
     */
    private boolean haveSeqNo(int seqNo)
    {
      return m_packetRangeList.containsAllSequences(new SequenceRange(seqNo, seqNo));
    }

    /**
     * Get the Packet Range that has the sequence number given.
     *
     * @param seqNo
     *       The sequence number
     * @return
     *       The PacketRange that is in the list
     */
    private PacketRange getPacketRange(int seqNo)
    {
      // The finder is shared by this block, so lookups are serialized to keep one search's
      // sequence number and result from mixing with another's.
      synchronized(m_finder)
      {
        m_finder.setSeqNo(seqNo);
        m_packetRangeList.processRanges(m_finder);
        return m_finder.getFound();
      }
    }


  }

  /**
   * Class that will find if a packet contains a sequence number
   *
   */
  static class PacketRangeSeqFinder implements PacketRangeHandler<PacketRange>
  {
    private int m_seqNo;
    private PacketRange m_found;

    /**
     * Constructor.
     */
    PacketRangeSeqFinder()
    {
      super();
    }

    /**
     * Set the sequence number we are trying to find
     *
     * @param seqNo
     *      The sequence number we are trying to find
     */
    void setSeqNo(int seqNo)
    {
      m_seqNo = seqNo;
    }

    /**
     * Get the found packet range with the desired sequence number.
     *
     * @return
     *    The packet range that has that sequence number
     */
    PacketRange getFound(){return m_found;}

    /**
     * Determines whether a PacketRange contains the sequence number we are looking for
     *
     * @param range
     *        The PacketRange object being tested
     * @return
     *      If we have found a range containing a sequence number
     */
    public int handle(PacketRange range)
    {
      if(range.containsSequence(m_seqNo, m_seqNo))
      {
        m_found = range;

        // On a match the range is kept for getFound; 2 and 0 are the codes returned to
        // processRanges.
        return 2;
      }

      return 0;
    }
  }
}
