package ca.syberia.util.datetime;

/**
 * A span of time during which something is valid, in seconds since 1970:
 * from the start (inclusive) to the end (exclusive), or from the start on
 * when the end is FOREVER.
 */
public class Epoch
{
    /**
     * The end of an epoch that does not end.
     */
    public static final Double FOREVER = Double.valueOf(Double.POSITIVE_INFINITY);

    private final double m_start;
    private final Double m_end;

    /**
     * An epoch from start on, ending FOREVER.
     */
    public Epoch(double start)
    {
        m_start = start;
        m_end = FOREVER;
    }

    public Epoch(double start, double end)
    {
        m_start = start;
        m_end = Double.isInfinite(end) ? FOREVER : Double.valueOf(end);
    }

    public double getStart()
    {
        return m_start;
    }

    /**
     * The end, FOREVER if the epoch does not end.
     */
    public Double getEnd()
    {
        return m_end;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Epoch))
            return false;
        Epoch other = (Epoch)obj;
        return Double.compare(m_start, other.m_start) == 0 && m_end.equals(other.m_end);
    }

    public int hashCode()
    {
        long bits = Double.doubleToLongBits(m_start);
        return (int)(bits ^ (bits >>> 32)) * 31 + m_end.hashCode();
    }

    /**
     * "[start, end)" in seconds, "[start, forever)" for an epoch that does not end.
     */
    public String toString()
    {
        return "[" + m_start + ", " + (m_end == FOREVER ? "forever" : m_end.toString()) + ")";
    }
}
