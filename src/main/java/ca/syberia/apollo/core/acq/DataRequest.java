/*
 * Describes a request for packets of one band as a time range plus a sequence-number range,
 * recording the originating instrument and an optional immediate flag. Constructors without an
 * originator use MyInstrumentId.get(). Containment, equality, overlap and merge checks first
 * require the other object to be a DataRequest for an equal band, then defer to the inherited
 * ContiguousPacketRange logic. Copies and derived ranges are built anew through the constructors.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeLoader;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Time;

public class DataRequest extends ContiguousPacketRange
{
	/**
	 * Marker for an unset start time or start sequence number; toString prints it unconverted
	 * because it is not above zero.
	 */
	private static final int NOT_SET = -1;
	
	private final BandId m_bandId;
	private boolean m_isImmediate = false;
	private final InstrumentId m_originator;

	public DataRequest(BandId bandId)
	{
		this(MyInstrumentId.get(), bandId);
	}

	/**
	 * Both starts are set to NOT_SET and the ends to Long.MAX_VALUE and Integer.MAX_VALUE, so only
	 * the band and originator come from the caller.
	 */
	public DataRequest(InstrumentId originator, BandId bandId)
	{
		m_originator = originator;
		m_bandId = bandId;
		setStartTime(NOT_SET);
		setEndTime(Long.MAX_VALUE);
		setStartSeqNo(NOT_SET);
		setEndSeqNo(Integer.MAX_VALUE);
	}

	public DataRequest(InstrumentId originator, BandId bandId, TimeRange time, SequenceRange seq)
	{
		super(time, seq.getStart(), seq.getEnd());			
		m_originator = originator;
		m_bandId = bandId;
	}

	public DataRequest(BandId bandId, TimeRange time, SequenceRange seq)
	{
		this(MyInstrumentId.get(), bandId, time, seq);
	}

	public DataRequest(BandId bandId, TimeAndSequenceRange range)
	{
		this(bandId, range.getTime(), new SequenceRange(range.getFirstSeqNo(), range.getLastSeqNo()));
	}
	
	// Creates a request that can be marked as "immediate"
	public DataRequest(BandId bandId, TimeAndSequenceRange range, boolean isImmediate)
	{
		this(bandId, range.getTime(), new SequenceRange(range.getFirstSeqNo(), range.getLastSeqNo()));
		setIsImmediate(isImmediate);
	}
	
	/**
	 * Keeps this band but goes through the constructor that takes the originator from
	 * MyInstrumentId.get(), not from this request.
	 */
	public PacketRange createPacketRange(long start, long end, int firstSeqNo, int lastSeqNo) 
	{
		return new DataRequest(getBandId(), new ContiguousPacketRange(start, end, firstSeqNo, lastSeqNo));
	}
	
	/**
	 * Carries over the originator, band, time and sequences, but the immediate flag stays false in
	 * the copy.
	 */
	@Override
	public DataRequest copy()
	{
		return new DataRequest(getOriginator(), getBandId(), getTime(), getSequenceRange());
	}

	/**
	 * The loader is not consulted; the result is always this request's copy().
	 */
	public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader)
	{
		return (P)copy();
	}

	public InstrumentId getOriginator()
	{
		return m_originator;
	}
	
	public BandId getBandId()
	{
		return m_bandId;
	}
	
	public int getStartSeqNo()
	{
		return super.getFirstSeqNo();
	}

	public int getEndSeqNo()
	{
		return super.getLastSeqNo();
	}

	protected void setStartSeqNo(int seqNo)
	{
		super.setFirstSeqNo(seqNo);
	}
	
	protected void setEndSeqNo(int seqNo)
	{
		super.setLastSeqNo(seqNo);
	}

	protected void setSequenceRange(SequenceRange seq)
	{
		setStartSeqNo(seq.getStart());
		setEndSeqNo(seq.getEnd());
	}
	
	/**
	 * Builds a new SequenceRange from the int values on each call, so changing the returned object
	 * does not alter this request.
	 */
	public SequenceRange getSequenceRange()
	{
		return new SequenceRange(getStartSeqNo(), getEndSeqNo());
	}

	public GapRange asGapRange()
	{
		return new GapRangeImpl(getStartTime(), getEndTime(), getFirstSeqNo(), getLastSeqNo());
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder(110);
		
		buffer.append("DataRequest for ");
		buffer.append(getBandId().toString());
		buffer.append(" SeqNo: ");
		buffer.append(getStartSeqNo());
		buffer.append('-');
		buffer.append(getEndSeqNo());
		buffer.append(" Time: ");
		if (getTime().isUndefined())
			buffer.append("Undefined");
		else
		{
			// Times above zero are converted from nanoseconds to milliseconds; zero or negative
			// values such as NOT_SET print as they are, so a start of -1 shows as -1.
			buffer.append((getStartTime() <= 0L)? getStartTime() : Time.nanosToMillis(getStartTime()));
			buffer.append('-');
			buffer.append((getEndTime() <= 0L)? getEndTime() : Time.nanosToMillis(getEndTime()));
		}
		return buffer.toString();
	}
	
	@Override
	public boolean contains(TimeAndSequenceRange that)
	{
		return checkTypeAndBand(that) && super.contains(that);
	}

	@Override
	public boolean equals(Object that)
	{
		return checkTypeAndBand(that) && super.equals(that);
	}

	@Override
	public boolean doesOverlap(PacketRange that)
	{           
		return checkTypeAndBand(that) && super.doesOverlap(that);
	}

	@Override
	public boolean doesOverlapEndOf(PacketRange that)
	{
		return checkTypeAndBand(that) && super.doesOverlapEndOf(that);
	}
	
	@Override
	public boolean isMergeAllowed(PacketRange nextRange)
	{
		return checkTypeAndBand(nextRange) && super.isMergeAllowed(nextRange);
	}

	/**
	 * Reports every pair as consistently ordered, whatever their time and sequence values.
	 */
	protected boolean isTimeAndSequenceInSameOrder(PacketRange first, PacketRange second)
	{
		return true; 
	}
	
	/**
	 * False for null and for any non-DataRequest, since instanceof fails on both; bands are
	 * compared with equals.
	 */
	private boolean checkTypeAndBand(Object that)
	{
		return that instanceof DataRequest && ((DataRequest)that).getBandId().equals(getBandId());
	}

	private void setIsImmediate(boolean isImmediate)
	{
		m_isImmediate = isImmediate;
	}

	public boolean isImmediate()
	{
		return m_isImmediate;
	}

}
