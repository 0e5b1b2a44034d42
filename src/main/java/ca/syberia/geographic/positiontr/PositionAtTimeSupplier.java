package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;

/**
 * Tells where the source named by a key was at a given time.
 */
public interface PositionAtTimeSupplier<K>
{
    /**
     * @return the position, or null if it is not known.
     */
    public Position getPosition(K key, long whenNanos)
        throws PositionTimeRangesException;
}
