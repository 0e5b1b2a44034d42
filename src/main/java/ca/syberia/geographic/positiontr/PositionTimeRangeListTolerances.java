package ca.syberia.geographic.positiontr;

/**
 * How far apart positions may be and still count as one, and how short a time range is
 * not divided further when looking for a change of position.
 */
public interface PositionTimeRangeListTolerances
{
    /**
     * The greatest distance between positions that count as one; a negative tolerance
     * means they must be equal.
     */
    public double getPositionToleranceMetres();

    public long getTimeGapToleranceNanos();
}
