package ca.syberia.range;

/**
 * A run of packets that each stand at an instant, such as state of health reports.
 * Its time holds both the first and the last packet's time.
 */
public class SeparatePacketRange extends PacketRange
{
    public SeparatePacketRange()
    {
        super();
    }

    public SeparatePacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        super(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public TimeRange getTime()
    {
        return new InclusiveInclusiveTimeRange(getStartTime(), getEndTime());
    }

    public boolean isInstantaneous()
    {
        return true;
    }

    public PacketRange createPacketRange(long startTime, long endTime, int firstSeqNo, int lastSeqNo)
    {
        return new SeparatePacketRange(startTime, endTime, firstSeqNo, lastSeqNo);
    }

    public <P extends PacketRange> P createPacketRange(PacketRangeLoader<P> loader)
    {
        return loader.createSeparate(this);
    }

    public SeparatePacketRange copy()
    {
        return new SeparatePacketRange(getStartTime(), getEndTime(), getFirstSeqNo(), getLastSeqNo());
    }
}
