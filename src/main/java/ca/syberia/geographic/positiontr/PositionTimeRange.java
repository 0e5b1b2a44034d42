/*
 * Pairs a time range with the position held throughout it; equality uses both values, and the
 * position may be null.
 */
package ca.syberia.geographic.positiontr;

import ca.syberia.geographic.Position;
import ca.syberia.range.TimeRange;

/**
 * A time range during which a source stayed at one position.
 */
public class PositionTimeRange
{
    private final TimeRange m_timeRange;
    private final Position m_position;

    public PositionTimeRange(TimeRange timeRange, Position position)
    {
        m_timeRange = timeRange;
        m_position = position;
    }

    public TimeRange getTimeRange()
    {
        return m_timeRange;
    }

    public Position getPosition()
    {
        return m_position;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof PositionTimeRange))
        {
            return false;
        }
        PositionTimeRange that = (PositionTimeRange) obj;
        // A null position matches only another null position; a null time range throws
        // NullPointerException here.
        return m_timeRange.equals(that.m_timeRange)
            && (m_position == null ? that.m_position == null : m_position.equals(that.m_position));
    }

    public int hashCode()
    {
        // Mixes in only the position's latitude microdegrees, so ranges differing just in
        // longitude or altitude share a hash; a null position adds 0.
        return m_timeRange.hashCode() * 31 + (m_position == null ? 0 : m_position.getLatitudeMicrodegrees());
    }

    public String toString()
    {
        return m_timeRange + " at " + m_position;
    }
}
