package ca.syberia.range;

/**
 * A run of packets of one band: the time from the first packet's start to the end of the
 * range (getTime, whose end inclusion depends on the kind of range) and the sequence numbers
 * of the first and last packets.
 * <p>
 * Two ranges adjoin when the later one's first sequence number follows the earlier one's
 * last and its time starts where the earlier one's time ends. A range whose time is
 * undefined (TimeRange.isUndefined) is compared by sequence numbers only.
 */
public abstract class PacketRange
implements PacketRangeIF, TimeAndSequenceRange, Comparable
{
    private long m_startTime;
    private long m_endTime;
    private int m_firstSeqNo;
    private int m_lastSeqNo;

    protected PacketRange()
    {
    }

    protected PacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        m_startTime = startTime;
        m_endTime = endTime;
        m_firstSeqNo = firstSeqNo;
        m_lastSeqNo = lastSeqNo;
    }

    protected PacketRange(TimeRange time, int firstSeqNo, int lastSeqNo)
    {
        this(time.getStart(), time.getEnd(), firstSeqNo, lastSeqNo);
    }

    // ========== Kind of range

    /**
     * A new range of the same kind as this one.
     */
    public abstract PacketRange createPacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo);

    /**
     * A range of the loader's kind holding the same packets.
     */
    public abstract <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader);

    /**
     * A copy of this range.
     */
    public abstract PacketRange copy();

    /**
     * A copy of this range, as copy() makes it.
     */
    public Object clone()
    {
        return copy();
    }

    public PacketRangeIF create(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        return createPacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public PacketRangeIF create(PacketRangeLoader loader)
    {
        if (isInstantaneous())
        {
            return loader.createSeparate(this);
        }
        return loader.createContiguous(this);
    }

    // ========== Accessors

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }

    public int getFirstSeqNo()
    {
        return m_firstSeqNo;
    }

    public int getLastSeqNo()
    {
        return m_lastSeqNo;
    }

    public void setStartTime(long startTime)
    {
        m_startTime = startTime;
    }

    public void setEndTime(long endTime)
    {
        m_endTime = endTime;
    }

    public void setFirstSeqNo(int firstSeqNo)
    {
        m_firstSeqNo = firstSeqNo;
    }

    public void setLastSeqNo(int lastSeqNo)
    {
        m_lastSeqNo = lastSeqNo;
    }

    public void setTime(long startTime, long endTime)
    {
        setStartTime(startTime);
        setEndTime(endTime);
    }

    public void setSeqNo(int firstSeqNo, int lastSeqNo)
    {
        setFirstSeqNo(firstSeqNo);
        setLastSeqNo(lastSeqNo);
    }

    // ========== Containment

    /**
     * True if the packet with the given start time and sequence number is in this range.
     */
    public boolean contains(long time, int seqNo)
    {
        return getTime().contains(time) && containsSequence(seqNo, seqNo);
    }

    /**
     * True if all of the sequence numbers first to last are in this range.
     */
    public boolean containsSequence(int firstSeqNo, int lastSeqNo)
    {
        return firstSeqNo >= m_firstSeqNo && lastSeqNo <= m_lastSeqNo;
    }

    public boolean contains(TimeAndSequenceRange range)
    {
        return containsTime(getTime(), range.getTime())
            && containsSequence(range.getFirstSeqNo(), range.getLastSeqNo());
    }

    public boolean contains(PacketRange range)
    {
        return contains((TimeAndSequenceRange) range);
    }

    // ========== Order and overlap

    /**
     * True if the ranges share sequence numbers and times.
     */
    public boolean doesOverlap(PacketRange range)
    {
        return doesOverlap(this, range);
    }

    /**
     * True if this range starts inside the given range and goes on past its end.
     */
    public boolean doesOverlapEndOf(PacketRange range)
    {
        TimeRange time = getTime();
        TimeRange thatTime = range.getTime();
        if (time.isUndefined() || thatTime.isUndefined())
        {
            return m_firstSeqNo >= range.getFirstSeqNo() && m_firstSeqNo <= range.getLastSeqNo()
                && m_lastSeqNo > range.getLastSeqNo();
        }
        return thatTime.contains(m_startTime)
            && time.getEndExclusive() > thatTime.getEndExclusive();
    }

    /**
     * True if this range follows the given one directly.
     */
    public boolean isAdjoiningAfter(PacketRange range)
    {
        return isAdjoiningAfter(this, range);
    }

    /**
     * True if either range follows the other directly.
     */
    public boolean isAdjoining(PacketRange range)
    {
        return isAdjoiningAfter(range) || range.isAdjoiningAfter(this);
    }

    /**
     * True if this range starts after the given one has ended.
     */
    public boolean isAfter(PacketRange range)
    {
        return m_startTime >= range.getTime().getEndExclusive();
    }

    /**
     * True if the packets of the two ranges are in the same order by time as by sequence
     * number, which merging requires.
     */
    protected boolean isTimeAndSequenceInSameOrder(PacketRange first, PacketRange second)
    {
        return isTimeAndSequenceInSameOrder((PacketRangeIF) first, (PacketRangeIF) second);
    }

    // ========== Merging

    /**
     * True if the ranges are of the same kind, overlap or adjoin, and keep time and sequence
     * numbers in the same order.
     */
    public boolean isMergeAllowed(PacketRange range)
    {
        return isInstantaneous() == range.isInstantaneous()
            && (isAdjoining(range) || doesOverlap(range))
            && isTimeAndSequenceInSameOrder(this, range);
    }

    public boolean isMergeAllowed(PacketRangeIF range)
    {
        if (range instanceof PacketRange)
        {
            return isMergeAllowed((PacketRange) range);
        }
        return isInstantaneous() == range.isInstantaneous()
            && (isAdjoiningAfter(this, range) || isAdjoiningAfter(range, this) || doesOverlap(this, range))
            && isTimeAndSequenceInSameOrder(this, range);
    }

    /**
     * Widens this range to hold the given one, if merging is allowed.
     * @return true if the range was merged.
     */
    public boolean merge(PacketRange range)
    {
        if (!isMergeAllowed(range))
        {
            return false;
        }
        widen(range);
        return true;
    }

    public boolean merge(PacketRangeIF range)
    {
        if (range instanceof PacketRange)
        {
            return merge((PacketRange) range);
        }
        if (!isMergeAllowed(range))
        {
            return false;
        }
        widen(range);
        return true;
    }

    /**
     * Widens the time of this range to hold start..end.
     */
    public void mergeTimes(long startTime, long endTime)
    {
        setTime(Math.min(m_startTime, startTime), Math.max(m_endTime, endTime));
    }

    private void widen(PacketRangeIF range)
    {
        mergeTimes(range.getStartTime(), range.getEndTime());
        setSeqNo(Math.min(m_firstSeqNo, range.getFirstSeqNo()), Math.max(m_lastSeqNo, range.getLastSeqNo()));
    }

    // ========== Helpers on any packet range

    static boolean containsTime(TimeRange outer, TimeRange inner)
    {
        if (outer.isUndefined() || inner.isUndefined())
        {
            return true;
        }
        return outer.contains(inner);
    }

    static boolean doesOverlap(PacketRangeIF first, PacketRangeIF second)
    {
        boolean sequencesOverlap = first.getFirstSeqNo() <= second.getLastSeqNo()
            && second.getFirstSeqNo() <= first.getLastSeqNo();
        TimeRange firstTime = first.getTime();
        TimeRange secondTime = second.getTime();
        if (firstTime.isUndefined() || secondTime.isUndefined())
        {
            return sequencesOverlap;
        }
        return sequencesOverlap && firstTime.doesOverlap(secondTime);
    }

    /**
     * True if later follows earlier directly: the next sequence number, and a time that
     * starts where the earlier time ends (for instantaneous packets, at or after it).
     */
    static boolean isAdjoiningAfter(PacketRangeIF later, PacketRangeIF earlier)
    {
        if (later.getFirstSeqNo() != earlier.getLastSeqNo() + 1)
        {
            return false;
        }
        TimeRange laterTime = later.getTime();
        TimeRange earlierTime = earlier.getTime();
        if (laterTime.isUndefined() || earlierTime.isUndefined())
        {
            return true;
        }
        if (later.isInstantaneous())
        {
            return laterTime.getStart() >= earlierTime.getEnd();
        }
        return laterTime.isAdjoiningAfter(earlierTime);
    }

    static boolean isTimeAndSequenceInSameOrder(PacketRangeIF first, PacketRangeIF second)
    {
        if (first.getTime().isUndefined() || second.getTime().isUndefined())
        {
            return true;
        }
        if (first.getStartTime() == second.getStartTime()
            || first.getFirstSeqNo() == second.getFirstSeqNo())
        {
            return true;
        }
        return (first.getStartTime() < second.getStartTime())
            == (first.getFirstSeqNo() < second.getFirstSeqNo());
    }

    // ========== Object

    /**
     * Orders by start time, then by first sequence number.
     */
    public int compareTo(Object o)
    {
        PacketRangeIF that = (PacketRangeIF) o;
        if (m_startTime != that.getStartTime())
        {
            return m_startTime < that.getStartTime() ? -1 : 1;
        }
        if (m_firstSeqNo != that.getFirstSeqNo())
        {
            return m_firstSeqNo < that.getFirstSeqNo() ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof PacketRange))
        {
            return false;
        }
        PacketRange that = (PacketRange) obj;
        return isInstantaneous() == that.isInstantaneous()
            && m_startTime == that.m_startTime && m_endTime == that.m_endTime
            && m_firstSeqNo == that.m_firstSeqNo && m_lastSeqNo == that.m_lastSeqNo;
    }

    public int hashCode()
    {
        long h = ((m_startTime * 31 + m_endTime) * 31 + m_firstSeqNo) * 31 + m_lastSeqNo;
        return (int) (h ^ (h >>> 32));
    }

    public String toString()
    {
        return getTime() + " #" + m_firstSeqNo + "-" + m_lastSeqNo;
    }
}
