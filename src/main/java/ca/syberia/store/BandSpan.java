/*
 * Abstract span of packets belonging to one cluster: it wraps a PacketRange built by the subclass
 * and adds a cluster id. Each span is a record of a 4-byte type id, start and end times as longs,
 * then the cluster id and the first and last sequence numbers as ints, written by write and read
 * back in the same order. Subclasses supply the type id bytes and the range factories, and read
 * rejects a record whose id does not match. Most comparison and merge methods require equal
 * cluster ids and then defer to the ranges, casting the argument to BandSpan.
 */
package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeIF;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.InvalidSpanException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

abstract class BandSpan implements PacketRangeIF {

	/**
	 * 4 + 8 + 8 + 4 + 4 + 4 bytes, matching what write emits when the type id is 4 bytes long.
	 */
	public static final int BAND_SPAN_SIZE = 32;
	private PacketRange m_range;
	private String m_startId;
	private int m_clusterId;

	// ========== Constructors

	BandSpan(long startTime, long endTime, int clusterId, int seqNo) {
		// setRange calls the abstract createPacketRange from inside this constructor, before the
		// subclass's own fields are set, so an override must not rely on them.
		setRange(startTime, endTime, seqNo);
		setClusterId(clusterId);
	}

	BandSpan(long startTime, long endTime, int clusterId, int firstSeqNo, int lastSeqNo) {
		setRange(startTime, endTime, firstSeqNo, lastSeqNo);
		setClusterId(clusterId);
	}

	BandSpan(DataInput in) throws InvalidSpanException, IOException {
		read(in);
	}
	
	/**
	 * For a caller that has already consumed the 4-byte type id, as BandSpanFactory does.
	 */
	BandSpan(byte[] startId, DataInput in) throws InvalidSpanException, IOException {
		read(startId, in);
	}

	public PacketRangeIF create(long startTime, long endTime, int firstSeqNo, int lastSeqNo) {
		return getRange().create(startTime, endTime, firstSeqNo, lastSeqNo);
	}

	// ========== Byte IO

	protected String getStartId() {
		// Decoded once from the id bytes and kept for later calls such as toString.
		if(m_startId == null) {
			String startId = makeString(getStartIdBytes());
			m_startId = startId;
		}
		return m_startId;
	}

	protected abstract byte[] getStartIdBytes();

	protected abstract PacketRange createEmptyRange();
	protected abstract PacketRange createPacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo);

	protected static byte[] readSpanType(DataInput in) throws IOException {
		byte[] startIds = new byte[4];
		// readFully blocks until all 4 bytes arrive and throws EOFException if the stream ends
		// first.
		in.readFully(startIds);
		return startIds;
	}

	private void read(DataInput in) throws InvalidSpanException, IOException {
		byte[] startIds = readSpanType(in);
		read(startIds, in);
	}

	protected void read(byte[] startId, DataInput in) throws IOException {
		if (!Arrays.equals(startId, getStartIdBytes())) 
			throw new InvalidSpanException(Header.makeString(startId));

		// A fresh range is filled field by field and installed only after every value has been
		// read.
		PacketRange range = createEmptyRange();
		range.setStartTime(in.readLong());
		range.setEndTime(in.readLong());
		// The cluster id sits between the end time and the first sequence number, the same place
		// write puts it.
		setClusterId(in.readInt());
		range.setFirstSeqNo(in.readInt());
		range.setLastSeqNo(in.readInt());
		setRange(range);
	}

	void write(DataOutput out) throws IOException {
		out.write(getStartIdBytes());
		out.writeLong(getStartTime());
		out.writeLong(getEndTime());
		out.writeInt(getClusterId());
		out.writeInt(getFirstSeqNo());
		out.writeInt(getLastSeqNo());
	}

	int getSize() {
		return BAND_SPAN_SIZE;
	}

	// ========= Accessor methods

	public PacketRange getRange() {
		return m_range;
	}

	protected void setRange(PacketRange range) {
		m_range = range;
	}

	private void setRange(long startTime, long endTime, int seqNo) {
		m_range = createPacketRange(startTime, endTime, seqNo, seqNo);
	}

	private void setRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo) {
		m_range = createPacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
	}

	public long getStartTime() {
		return getRange().getStartTime();
	}

	public long getEndTime() {
		return getRange().getEndTime();
	}

	public TimeRange getTime() {
		return getRange().getTime();
	}

	public int getFirstSeqNo() {
		return getRange().getFirstSeqNo();
	}

	public int getLastSeqNo() {
		return getRange().getLastSeqNo();
	}

	protected int getClusterId() { return m_clusterId; }

	protected void setClusterId(int id) { m_clusterId = id; }

	// ========= Merging methods

	public boolean isMergeAllowed(PacketRangeIF span) {
		// Casts to BandSpan, so any other PacketRangeIF throws ClassCastException here.
		return getClusterId() == ((BandSpan)span).getClusterId() && 
		getRange().isMergeAllowed(span);
	}

	public boolean merge(PacketRangeIF span2) {
		boolean merged = true;
		// check for cluster equality
		if(isMergeAllowed(span2) && ((BandSpan)span2).getClusterId() == getClusterId()) {
			// The result is the range's own merge answer; differing clusters give false without
			// touching either range.
			merged = getRange().merge(((BandSpan)span2).getRange());
		} else {
			merged = false;
		}
		return merged;
	}

	public void mergeSeqNos(int firstSeqNo, int lastSeqNo) {
		// Widens to cover both pairs: 5-9 merged with 3-7 becomes 3-9.
		setFirstSeqNo(Math.min(getFirstSeqNo(), firstSeqNo));
		setLastSeqNo(Math.max(getLastSeqNo(), lastSeqNo));
	}

	public void mergeTimes(PacketRangeIF span) {
		getRange().mergeTimes(span.getStartTime(), span.getEndTime());
	}
	
	public boolean doesOverlapEndOf(PacketRangeIF range) {
		return ((((BandSpan)range).getClusterId() == getClusterId())&& getRange().doesOverlapEndOf(((BandSpan)range).getRange()));
	}

	// ========= Equality and containment methods


	public boolean doesOverlap(PacketRangeIF span) {
		return ((((BandSpan)span).getClusterId() == getClusterId())&& getRange().doesOverlap(((BandSpan)span).getRange()));
	}


	public boolean isAdjoiningAfter(PacketRangeIF span) {
		return ((((BandSpan)span).getClusterId() == getClusterId())&& getRange().isAdjoiningAfter(((BandSpan)span).getRange()));
	}

	public boolean contains(PacketRangeIF span) {
		return ((((BandSpan)span).getClusterId() == getClusterId())&& getRange().contains(((BandSpan)span).getRange()));
	}

	public boolean contains(long time, int seqNo) {
		return getRange().contains(time, seqNo);
	}

	/**
	 * Unlike doesOverlap or contains, isAdjoining and isAfter compare the ranges only and ignore
	 * cluster ids.
	 */
	public boolean isAdjoining(PacketRangeIF span) {
		return getRange().isAdjoining(((BandSpan)span).getRange());
	}

	public boolean isAfter(PacketRangeIF span) {
		return getRange().isAfter(((BandSpan)span).getRange());
	}

	/**
	 * Equal when cluster ids match and the ranges are equal by PacketRange.equals; any
	 * non-BandSpan gives false.
	 */
	public boolean equals(Object other) {
		boolean isEqual = false;
		if(other instanceof BandSpan) {
			BandSpan bs = (BandSpan)other;
			isEqual = bs.getClusterId() == getClusterId() &&
			getRange().equals(bs.getRange());
		}
		return isEqual;
	}

	public String toString() {
		// Gives the decoded type id followed by text such as 100-200 #5-9 Cluster #2.
		return new StringBuffer()
		.append(getStartId())
		.append(" ").append(getStartTime())
		.append("-").append(getEndTime())
		.append(" #").append(getFirstSeqNo()).append("-").append(getLastSeqNo())
		.append(" Cluster #").append(getClusterId()).toString();
	}
	
	public void setTime(long startTime, long endTime) {
		getRange().setTime(startTime, endTime);
	}
	
	public void setStartTime(long startTime) {
		getRange().setStartTime(startTime);	
	}
	
	public void setEndTime(long endTime) {
		getRange().setEndTime(endTime);
	}
	
	public void setSeqNo(int firstSeqNo, int lastSeqNo) {
		getRange().setSeqNo(firstSeqNo, lastSeqNo);
	}
	
	public void setFirstSeqNo(int firstSeqNo) {
		getRange().setFirstSeqNo(firstSeqNo);
	}
	
	public void setLastSeqNo(int lastSeqNo) {
		getRange().setLastSeqNo(lastSeqNo);
	}

	public static String makeString(byte[] spanType) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback is not expected
			// in practice.
			return new String(spanType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "UNKN";	
		}
	}

}
