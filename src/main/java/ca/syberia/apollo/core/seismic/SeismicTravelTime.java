/*
 * Works out when seismic phases from one event reach one location. The great-circle angle between
 * origin and arrival location is computed once and cached. That angle serves two uses: it filters
 * the phases whose travel-time tables cover it, and it looks up a phase's travel time.
 * getArrivalTime adds that travel time to the event's start time.
 */
package ca.syberia.apollo.core.seismic;

import ca.syberia.apollo.core.seismic.traveltime.TravelTimeTable;
import ca.syberia.apollo.core.seismic.traveltime.TravelTimeTables;
import ca.syberia.geographic.Position;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Computes travel times for various seismic phases.
 */
public class SeismicTravelTime
{
    private long m_startTime = Long.MIN_VALUE;
    private final Position m_orgin;
    private final Position m_arrivalLocation;
    /**
     * -1 marks a value not yet computed; each getter fills its field on first use and returns the
     * stored value afterwards.
     */
    private int m_greatCircleDistance = -1;
    private int m_greatCircleAngle = -1;

    /**
     * Constructor using time of event.
     *
     * @param orgin           corresponding to event
     * @param arrivalLocation where travel time is sought.
     */
    public SeismicTravelTime(long startTime, Position orgin,
                             Position arrivalLocation)
    {
        m_startTime = startTime;
        m_orgin = orgin;
        m_arrivalLocation = arrivalLocation;
    }

    public Position getArrivalLocation()
    {
        return m_arrivalLocation;
    }

    public Position getOrgin()
    {
        return m_orgin;
    }

    /**
     * @return great circle distance between origin and arrival location.
     */
    public long getGreatCircleDistance()
    {
        // A computed result below zero never replaces the sentinel, so such a result is recomputed
        // on every call.
        if (m_greatCircleDistance < 0)
        { m_greatCircleDistance = getOrgin().getGreatCircleDistance(getArrivalLocation()); }
        return m_greatCircleDistance;
    }

    /**
     * @return great circle angle in microdegrees (10^-6 degrees)
     */
    public int getGreatCircleAngle()
    {
        if (m_greatCircleAngle < 0)
        { m_greatCircleAngle = getOrgin().getGreatCircleAngleInMicrodegrees(getArrivalLocation()); }
        return m_greatCircleAngle;
    }

    public Collection<String> getAvailablePhases()
    {
        Collection<String> allPhases = TravelTimeTables.getAvailablePhases();
        Collection<String> result = new ArrayList<String>(allPhases.size());
        // The angle is in microdegrees, the same unit as each table's bounds.
        final int degree = getGreatCircleAngle();
        // Holds the lock on the shared phase collection during the loop, so code locking the same
        // object cannot change it mid-iteration.
        synchronized (allPhases)
        {
            for (String phase : allPhases)
            {
                TravelTimeTable table = TravelTimeTables.getTravelTimeTable(phase);
                // Both bounds are inclusive; e.g. 150000000 (150°) keeps PKP (145°–175°) and Pdiff
                // (99°–155°) but drops SKS (up to 140°) and Pn (up to 20°).
                if (degree < table.getMinimumDegree() || degree > table.getMaximumDegree())
                { continue; }
                result.add(phase);
            }
        }
        return result;
    }

    public int getTravelTime(String phase,
                             boolean errLonger)
    {
        TravelTimeTable table = TravelTimeTables.getTravelTimeTable(phase);
        // An unknown phase name fails here with the name as the message instead of yielding a
        // time.
        if (table == null) throw new IllegalArgumentException(phase);
        return table.getTravelTime(getGreatCircleAngle(), errLonger);
    }


    public long getArrivalTime(String phase,
                               boolean errLonger)
    {
        long travelTime = getTravelTime(phase, errLonger);
        // Plain sum, so the start time and the table's travel times must share a unit.
        return m_startTime + travelTime;
    }

}
