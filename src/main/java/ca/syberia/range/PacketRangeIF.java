package ca.syberia.range;

/**
 * A run of packets: their times and their sequence numbers (first and last included).
 */
public interface PacketRangeIF
{
    public long getStartTime();

    public long getEndTime();

    public int getFirstSeqNo();

    public int getLastSeqNo();

    public TimeRange getTime();

    /**
     * True for packets that each stand at an instant, false for packets that each cover
     * a span of time up to the next one.
     */
    public boolean isInstantaneous();

    /**
     * True if the given range may be merged into this one.
     */
    public boolean isMergeAllowed(PacketRangeIF range);

    /**
     * Merges the given range into this one if allowed; returns whether it was.
     */
    public boolean merge(PacketRangeIF range);

    /**
     * A range of the loader's kind holding the same packets.
     */
    public PacketRangeIF create(PacketRangeLoader loader);
}
