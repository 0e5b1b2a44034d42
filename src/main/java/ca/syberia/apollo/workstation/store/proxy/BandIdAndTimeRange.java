package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.TimeRange;

/**
 * Provides an object with a {@link BandId band} and a {@link TimeRange time range} to bind the two
 * together.  The objects stored in the fields of one of these objects are <em>not</em> cloned
 * in the constructor or getters.
 *
 * @see TimeRange
 */
public class BandIdAndTimeRange {

    private final BandId m_bandId;
    private final TimeRange m_timeRange;

    public BandIdAndTimeRange(BandId bandId, TimeRange timeRange) {
        // Rejecting nulls here lets hashCode, equals and toString use both fields without checks.
        if ((bandId == null) || (timeRange == null)) {
            throw new IllegalArgumentException("BandId and TimeRange cannot be null");
        }
        m_bandId = bandId;
        m_timeRange = timeRange;
    }

    public BandId getBandId() {
        return m_bandId;
    }

    public TimeRange getTimeRange() {
        return m_timeRange;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields feed the hash, matching equals, so instances can serve as map keys while
        // neither field object changes.
        result = prime * result + m_bandId.hashCode();
        result = prime * result + m_timeRange.hashCode();
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance with equal fields also compares equal.
        if (obj instanceof BandIdAndTimeRange) {
            BandIdAndTimeRange that = (BandIdAndTimeRange) obj;
            return m_bandId.equals(that.m_bandId) && m_timeRange.equals(that.m_timeRange);
        }
        return false;
    }

    @Override
    public String toString() {
        // The format is the band, then '@', then the time range.
        return m_bandId.toString() + '@' + m_timeRange.toString();
    }
}
