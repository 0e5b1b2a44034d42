package ca.syberia.range;

/**
 * A run of packets that each cover the time up to the next one, such as time series data.
 * Its time holds the start time but not the end time.
 */
public class ContiguousPacketRange extends PacketRange
{
    public ContiguousPacketRange()
    {
        super();
    }

    public ContiguousPacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        super(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public ContiguousPacketRange(TimeRange time, int firstSeqNo, int lastSeqNo)
    {
        super(time, firstSeqNo, lastSeqNo);
    }

    public TimeRange getTime()
    {
        return new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
    }

    public boolean isInstantaneous()
    {
        return false;
    }

    public PacketRange createPacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        return new ContiguousPacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader)
    {
        return loader.createContiguous(this);
    }

    public ContiguousPacketRange copy()
    {
        return new ContiguousPacketRange(getStartTime(), getEndTime(), getFirstSeqNo(), getLastSeqNo());
    }
}
