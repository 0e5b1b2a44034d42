package ca.syberia.range;

/**
 * A range of times together with a range of sequence numbers (first and last included).
 */
public interface TimeAndSequenceRange
{
    public TimeRange getTime();

    public int getFirstSeqNo();

    public int getLastSeqNo();
}
