/*
 * Holds a time gap tolerance and a position tolerance, both set once at construction and returned
 * unchanged by the getters.
 */
package ca.syberia.geographic.positiontr;

/**
 * Fixed tolerances.
 */
public class PositionTimeRangeListTolerancesImpl implements PositionTimeRangeListTolerances
{
    private final long m_timeGapToleranceNanos;
    private final double m_positionToleranceMetres;

    /**
     * Time comes first, then distance; a negative position tolerance makes positions count as one
     * only when equal.
     */
    public PositionTimeRangeListTolerancesImpl(long timeGapToleranceNanos, double positionToleranceMetres)
    {
        m_timeGapToleranceNanos = timeGapToleranceNanos;
        m_positionToleranceMetres = positionToleranceMetres;
    }

    public double getPositionToleranceMetres()
    {
        return m_positionToleranceMetres;
    }

    public long getTimeGapToleranceNanos()
    {
        return m_timeGapToleranceNanos;
    }
}
