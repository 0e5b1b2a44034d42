package ca.syberia.range;

/**
 * A gap from a start time up to, not including, an end time, missing the packets with
 * sequence numbers first to last.
 */
public class GapRangeImpl extends TimeAndSequenceRangeImpl implements GapRange
{
    public GapRangeImpl(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        super(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public int getExpectedNumPackets()
    {
        return getLastSeqNo() - getFirstSeqNo() + 1;
    }

    public boolean isTimeTear()
    {
        return getExpectedNumPackets() == 0 && getEndTime() > getStartTime();
    }

    public boolean contains(GapRange gap)
    {
        return gap.getStartTime() >= getStartTime() && gap.getEndTime() <= getEndTime()
            && gap.getFirstSeqNo() >= getFirstSeqNo() && gap.getLastSeqNo() <= getLastSeqNo();
    }
}
