/*
 * Assembles one second of samples from several channels into a packet with a six-byte time header
 * followed by one block per channel. Callers pass each piece of channel data to addData together
 * with the packet range it came from. Each ChannelBlock places the samples by comparing the
 * range's start time with the packet time, and counts the distinct slots filled. WinPacket counts
 * full channels until the expected number is reached. Sequence numbers of the ranges reveal gaps;
 * a gap marks the whole packet with a time tear, after which every block refuses data. On write,
 * each block stores its first sample and then successive differences at the narrowest width that
 * holds them.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.Packet;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeHandler;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WinPacket implements Packet
{
  //---------------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------------
  private final Map m_channelBlocks;
  private int m_channelsComplete; // number of channels whose blocks are full
  /**
   * Fixed by the caller; isComplete and addData compare m_channelsComplete against it.
   */
  private final int m_channelsExpected;

  /**
   * Shared by all channel blocks: once set, every ChannelBlock.addData returns false.
   */
  protected boolean m_hasTimeTear = false;
  protected final long m_timeNanos;
  /**
   * Nanosecond time of construction or of the latest addData call, whether or not that data was
   * accepted.
   */
  protected long m_lastTouched;
	 
  /**
   * One second, matching each ChannelBlock's buffer of sampleRate samples.
   */
  public static final long WIN_PACKET_DURATION_NANOS = Time.secondsToNanos( 1 );

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------
  public WinPacket( long timeInNanos, int channelsExpected )
  {
    m_timeNanos = timeInNanos;
    m_channelBlocks = new HashMap();
    m_channelsExpected = channelsExpected;
    m_lastTouched = Time.nowNanos();
  }
  
  public long getLastTouched() {
  	  return m_lastTouched;
  }
  
  //---------------------------------------------------------------------------
  // Implement Packet
  //---------------------------------------------------------------------------
  public long getTimeNanos()
  {
    return m_timeNanos;
  }

  public long getTime()
  {
    return m_timeNanos;
  }

  /**
   * Measured by writing the packet to memory.
   */
  public int getSize()
  {
    // Each call serializes the whole packet again, recomputing every block's differences.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      write( new DataOutputStream( bytes ) );
    }
    catch( IOException e )
    {
      // On failure, the byte count written so far is still returned.
      Log.error( this, 6, "Could not write WinPacket to calculate its size." );
    }
    return bytes.size();
  }

  public long getTimeWholeSeconds()
  {
  	return Time.nanosToSeconds( m_timeNanos );
  }

  public ByteArray getByteArray()
  {
  	return null;
  }

  private int toBCD( int decimal )
  {
    // Puts the tens in the high nibble and the ones in the low nibble, e.g. 59 gives 0x59;
    // meaningful only for 0 to 99.
    int tens = (int) Math.floor( decimal/10 );
    int ones = decimal % 10;
    return ((tens << 4) | ones);
  }

  public void write( DataOutput stream ) throws IOException
  {
  	// Header fields are read in GMT from the millisecond form of the packet time.
  	Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
  	cal.setTimeInMillis( Time.nanosToMillis( m_timeNanos ) );

  	// BCD Header
  	stream.writeByte( toBCD( cal.get( Calendar.YEAR) % 100 ) );
  	// Calendar months count from zero, so one is added.
  	stream.writeByte( toBCD( cal.get( Calendar.MONTH ) + 1 ) );
  	stream.writeByte( toBCD( cal.get( Calendar.DATE ) ) );

  	stream.writeByte( toBCD( cal.get( Calendar.HOUR_OF_DAY ) ) );
  	stream.writeByte( toBCD( cal.get( Calendar.MINUTE ) ) );
  	stream.writeByte( toBCD( cal.get( Calendar.SECOND ) ) );

  	// sort channels
  	List channelIds = new ArrayList( m_channelBlocks.keySet() );
  	Collections.sort( channelIds );
  	
  	Iterator it = channelIds.iterator();
  	while( it.hasNext() )
  	{
  	  ChannelBlock chanData = (ChannelBlock)m_channelBlocks.get( it.next() );
  	  chanData.write( stream );
  	}
  	
  } // write( DataOutput )

  public BandId getBandId() throws NPException {
	  return null;
  }
  
  public boolean hasTimeTear() {
	  return m_hasTimeTear;
  }
  
  public int getSeqNo() {
	  return -1;
  }
  
  public boolean isComplete()
  {
  	// A channel that never received data has no block and so never counts towards completion.
  	return( m_channelsExpected == m_channelsComplete );
  }

  /**
   * Returns true if this data made the win packet complete, false otherwise.
   */
  public boolean addData( int channel, int sampleRate, int[] data,
    PacketRange packetRange )
  {
    Integer channelNumber = new Integer( channel );
    ChannelBlock channelBlock = (ChannelBlock) m_channelBlocks.get( channelNumber
      );
    // Blocks are created on first data, so the first call for a channel fixes its sample rate;
    // later calls reuse that block whatever rate they pass.
    if( channelBlock == null )
    {
      channelBlock = new ChannelBlock( channel, sampleRate );
      m_channelBlocks.put( channelNumber, channelBlock );
    }

    // Updated before the block decides, so refused data still refreshes the touch time.
    m_lastTouched = Time.nowNanos();
    
    // A full block refuses more data, so each block returns true at most once and each channel is
    // counted at most once.
    if( channelBlock.addData( data, packetRange ) ) {
			m_channelsComplete++;

			// True only on the call that reaches the expected count.
			if( m_channelsComplete == m_channelsExpected ) {
				return true;
			}
    }
    return false;
  }

  protected void setTimeTear()
  {
    if( Log.isDebug() ) {
			Log.debug( this, 2, "WinPacket (second " + getTimeWholeSeconds() +
				") has a time tear." );
    }
    m_hasTimeTear = true;
  }



  // -------------------------------------------------------------------------
  // Inner Class
  // -------------------------------------------------------------------------
  public class ChannelBlock
  {
    private final int m_channelId;
    private int m_sampleSize;
    private final int m_sampleRate;
    /**
     * One slot per sample of the second; slot i holds sample i.
     */
    private final int[] m_samples;
    /**
     * Rebuilt by createDifferences; entry 0 stays unused because the first sample is written
     * whole.
     */
    private int[] m_differences;

    /**
     * Count of distinct filled slots; reaching m_sampleRate means the block is full.
     */
    private int m_numSamples;
    private final boolean[] m_filled;
    
    /** the end time in Ns of the data last added to this win
     * packet channel block */
    private long m_npEndTimeOfLastAddedDataNanos = 0;
    
    /** the packet ranges associated with the data in this channel block */
    private final PacketRangeList m_packetRangeList;
    
    /**
     * One finder is reused for every neighbour lookup, hence the locking around its use.
     */
    private final PacketRangeSeqFinder m_finder;
    
    //-----------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------
    public ChannelBlock( int channelId, int sampleRate )
    {
      m_channelId = channelId;
      
      m_sampleRate = sampleRate;
      m_samples = new int[sampleRate];
      m_filled = new boolean[sampleRate];
      // Starts at the packet's own start time and advances by the duration of each copy.
      m_npEndTimeOfLastAddedDataNanos = m_timeNanos;
      m_packetRangeList = new PacketRangeList();
      m_finder = new PacketRangeSeqFinder();
    }

    //-----------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------
    public void write( DataOutput stream ) throws IOException
    {
    	// Width and differences are recomputed from the current samples on every write.
    	createDifferences();

    	stream.writeShort( m_channelId );
    	// Width code in the top four bits and sample rate in the low twelve, so a rate of 4096 or
    	// more would spill into the width bits.
    	stream.writeShort( (m_sampleSize << 12) | m_sampleRate );
    	// Only the first sample is written whole; every later one is a difference from its
    	// predecessor.
    	stream.writeInt( m_samples[0] );

    	switch( m_sampleSize )
    	{
    	// Two 4-bit differences per byte, the first in the high nibble. At rate 100 there are 99
    	// differences: pairs 1-2 through 97-98 fill 49 bytes, and the loop stops at i == 99.
    	case 0:
    		int i=1;
    		for( ; i < m_sampleRate-1; i+=2 )
    		{
    			stream.writeByte( (m_differences[i] << 4) | (m_differences[i+1] & 0xF) );
    		}
    		// An odd leftover difference sits alone in the high nibble with a zero low nibble.
    		if( i == m_sampleRate-1 )
    		{
    			stream.writeByte( m_differences[i] << 4 );
    		}
    		break;

    	case 1:
    		for( int j=1; j < m_sampleRate; j++ )
    		{
    		  stream.writeByte( m_differences[j] );
    		}
    		break;

    	case 2:
    		for( int j=1; j < m_sampleRate; j++ )
    		{
    		  stream.writeShort( m_differences[j] );
    		}
    		break;

    	case 3:
    		// 24-bit differences, written as the high byte followed by the low 16 bits.
    		for( int j=1; j < m_sampleRate; j++ )
    		{
          stream.writeByte( (m_differences[j] >> 16) );
          stream.writeShort( m_differences[j] & 0xffff );
    		}
    		break;

    	case 4:
    		for( int j=1; j < m_sampleRate; j++ )
    		{
    		  stream.writeInt( m_differences[j] );
    		}
    		break;
    	}
    }

    /**
     * Subtracts each sample from the next and picks the narrowest signed width that holds both the
     * smallest and the largest difference. Both bounds start at 0, so the checked range always
     * includes zero.
     */
    private void createDifferences()
    {
			m_differences = new int[m_sampleRate];
	
			int samplePlusOne = 0;
			int samplePlusTwo = 0;
	
			int maxDelta = 0;
			int minDelta = 0;
	
			samplePlusOne = m_samples[0];
	
			for( int i=1; i < m_sampleRate; i++ )
			{
				samplePlusTwo = m_samples[i];
				m_differences[i] = samplePlusTwo - samplePlusOne;
				samplePlusOne = samplePlusTwo;
	
				if( m_differences[i] > maxDelta )
				{
					maxDelta = m_differences[i];
				}
				else if( m_differences[i] < minDelta )
				{
					minDelta = m_differences[i];
				}
			}
	
			// Masking off the low bits leaves all zeros when a non-negative value fits and all
			// ones when a negative value fits. E.g. -8 & ~7 is 0xFFFFFFF8 and 7 & ~7 is 0, so
			// -8..7 pick width 0, while 8 or -9 move on to the 8-bit test.
			if( ((minDelta & ~0x7) == 0xFFFFFFF8 || (minDelta & ~0x7) == 0) &&
				((maxDelta & ~0x7) == 0xFFFFFFF8 || (maxDelta & ~0x7) == 0) )
			{
				m_sampleSize = 0;
			}
			else if( ((minDelta & ~0x7F) == 0xFFFFFF80 || (minDelta & ~0x7F) == 0) &&
				       ((maxDelta & ~0x7F) == 0xFFFFFF80 || (maxDelta & ~0x7F) == 0) )
			{
				m_sampleSize = 1;
			}
			else if( ((minDelta & ~0x7FFF) == 0xFFFF8000 || (minDelta & ~0x7FFF) == 0) &&
								((maxDelta & ~0x7FFF) == 0xFFFF8000 || (maxDelta & ~0x7FFF) == 0) )
			{
				m_sampleSize = 2;
			}
			else if( ((minDelta & ~0x7FFFFF) == 0xFF800000 || (minDelta & ~0x7FFFFF) == 0) &&
							 ((maxDelta & ~0x7FFFFF) == 0xFF800000 || (maxDelta & ~0x7FFFFF) == 0) )
			{
				m_sampleSize = 3;
			}
			else
			{
				m_sampleSize = 4;
			}
		}

    /**
     * Places the samples into this second's buffer. Returns true only on the call that fills the
     * last empty slot.
     */
    public boolean addData( int[] data, PacketRange packetRange )
    {
      // A tear found on any channel stops every channel of this packet.
      if( m_hasTimeTear ) {
		  return false;
	  }
      
      if( m_numSamples == m_sampleRate ) {
		if( Log.isError() ) {
			Log.error( this, 3, "Trying to add data to an already full channel block." );
		}
		return false;
	  }
      
      // Determine where this numbers fit in this win packet by looking at what seq nos we have
      // and the time on the np packet
      if( havePrevSeqNo( packetRange ) )
      {
        final PacketRange prevRange = getPrevPacketRange( packetRange );
        if( !prevRange.isAdjoining( packetRange ) ) {
		  setTimeTear();
		  return false;
		}
      }
      
      
      if( haveNextSeqNo( packetRange ) )
      {
        final PacketRange nextRange = getNextPacketRange( packetRange );
        if( !nextRange.isAdjoining( packetRange ) ) {
		  setTimeTear();
		  return false;
		}
      }
      
      // Recorded before copying so that later neighbours are checked against it.
      m_packetRangeList.add( packetRange );
      
      // Positive when the range began before this packet's second, negative when it began after.
      final long deltaTime = m_timeNanos - packetRange.getStartTime();

      int insertionPoint = 0;
      int copySize = 0;
      int offset = 0;
      if( deltaTime < 0)
      {
       // NP packet starts after the win packet: copy to the right offset into the win packet
       copySize = data.length;
       // E.g. a range starting 0.25 s after the packet at 100 samples/s gives deltaTime
       // -250,000,000 ns; times 100 and converted from nanoseconds that is -25, so copying starts
       // at slot 25.
       insertionPoint = (int) ( -1L * Time.nanosToSeconds( deltaTime * m_sampleRate ) );
      }
      else
      {
       // NP packet starts before the win packet: skip its leading samples
       copySize = data.length - (int) Time.nanosToSeconds( deltaTime * m_sampleRate );
       // E.g. a range starting 0.3 s before the packet at 100 samples/s skips its first 30
       // samples; with 50 samples, 20 are copied starting at slot 0.
       offset = (int) Time.nanosToSeconds( deltaTime * m_sampleRate );
      }

      // E.g. insertion at slot 75 with 50 samples at rate 100 copies only 25.
      if( copySize > m_sampleRate - insertionPoint )
      {
       // Going to copy off the end of the win packet
       copySize = m_sampleRate - insertionPoint;
      }
      
      // arraycopy throws if the computed offset and size reach outside either array.
      System.arraycopy( data, offset, m_samples, insertionPoint, copySize );
      // Keep track of the time of the last winpacket end we added
      m_npEndTimeOfLastAddedDataNanos += copySize * Time.NS_PER_SEC / m_sampleRate;
      // Completion counts distinct positions filled, so overlapping data is counted once.
      for( int i = insertionPoint; i < insertionPoint + copySize; i++ )
      {
        if( !m_filled[i] )
        {
          m_filled[i] = true;
          m_numSamples++;
        }
      }
      if( m_numSamples == m_sampleRate ) {
		  return true;
	  }
      return false;
    }
    
    private boolean havePrevSeqNo( PacketRange packetRange )
    {
      // Checks only that the single sequence number just before the range is present, not which
      // range holds it.
      return m_packetRangeList.containsAllSequences( 
      	new SequenceRange( packetRange.getFirstSeqNo() - 1, packetRange.getFirstSeqNo() - 1 ) ); 
    }
    
    private boolean haveNextSeqNo( PacketRange packetRange )
    {
      return m_packetRangeList.containsAllSequences(
      	new SequenceRange( packetRange.getLastSeqNo() + 1, packetRange.getLastSeqNo() + 1 ) );
    }
    
    /**
     * Finds the stored range that holds firstSeqNo - 1 by scanning with the shared finder.
     */
    private PacketRange getPrevPacketRange( PacketRange packetRange )
    {
    	// Locked because setting the number, scanning and reading the result share the finder's
    	// fields.
    	synchronized( m_finder ) {
				m_finder.setSeqNo( packetRange.getFirstSeqNo() - 1 );
				m_packetRangeList.processRanges( m_finder );
				return m_finder.getFound();
			}
		}
    
    private PacketRange getNextPacketRange( PacketRange packetRange )
    { 
    	synchronized( m_finder ) {
	      m_finder.setSeqNo( packetRange.getLastSeqNo() + 1 );
	      m_packetRangeList.processRanges( m_finder );
	      return m_finder.getFound();
    	}
    }
    
    /**
     * Handler for processRanges that records the range containing m_seqNo.
     */
    private class PacketRangeSeqFinder implements PacketRangeHandler
    {
      private int m_seqNo;
      private PacketRange m_found;
      
      public PacketRangeSeqFinder() { }
      
      public void setSeqNo( int seqNo )
      {
        m_seqNo = seqNo;
      }
      
      public int handle( PacketRange range )
      {
        // Non-short-circuit & on two booleans evaluates both comparisons and gives the same result
        // as &&.
        if( m_seqNo >= range.getFirstSeqNo() & m_seqNo <= range.getLastSeqNo() )
        {
          m_found = range; // This is the one
          return 2; // stop processing
        }
        else
        {
          return 0; // keep looking
        }
      }
      
      public PacketRange getFound()
      {
        return m_found;
      }
    }
  } // class WinPacket.ChannelBlock
} // class WinPacket
