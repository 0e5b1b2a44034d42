package ca.syberia.range;

/**
 * The packets missing between two available packet ranges: the time from the end of the
 * earlier range to the start of the later one, and the sequence numbers between theirs.
 */
public interface GapRange extends TimeAndSequenceRange
{
    public long getStartTime();

    public long getEndTime();

    /**
     * The number of packets the gap should hold: 0 when the sequence numbers on both sides
     * follow each other (a time tear).
     */
    public int getExpectedNumPackets();

    /**
     * True if time is missing but no sequence number is.
     */
    public boolean isTimeTear();

    /**
     * True if the given gap lies within this one, in time and in sequence numbers.
     */
    public boolean contains(GapRange gap);
}
