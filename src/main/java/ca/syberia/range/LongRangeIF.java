package ca.syberia.range;

/**
 * A range of long values with a start and an end.
 */
public interface LongRangeIF
{
    public long getStart();

    public long getEnd();

    public boolean contains(long value);
}
