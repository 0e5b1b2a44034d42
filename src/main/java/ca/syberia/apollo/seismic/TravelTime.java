package ca.syberia.apollo.seismic;

import ca.syberia.apollo.core.seismic.traveltime.TravelTimeTable;
import ca.syberia.apollo.seismic.traveltime.TravelTimeTables;
import ca.syberia.geographic.EarthLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * Title: TravelTime.
 * </p>
 * <p>
 * Description: This class stores and provides access to information about the travel time
 * between two geographic locations.   Also gives access to all available phases
 * (tt tables) for the distance between the two geographic locations.
 * </p>
 */
public class TravelTime
{
	private long m_startTime = Long.MIN_VALUE;

	private EarthLocation m_orgin;

	private EarthLocation m_arrivalLocation;

	/**
	 * -1 marks "not yet computed" for both cached values. A real result of 0, for identical
	 * locations, is cached like any other.
	 */
	private int m_greatCircleDistance = -1;

	private int m_greatCircleAngle = -1;

	public TravelTime(long startTime, EarthLocation orgin, EarthLocation arrivalLocation)
	{
		m_startTime = startTime;
		m_orgin = orgin;
		m_arrivalLocation = arrivalLocation;
	}

	public EarthLocation getArrivalLocation()
	{
		return m_arrivalLocation;
	}

	public EarthLocation getOrgin()
	{
		return m_orgin;
	}

	/**
	 * Returns the great circle distance in meters
	 * between the orgin location and the arrival location.
	 * 
	 * @return
	 */
	public long getGreatCircleDistance()
	{
		if (m_greatCircleDistance < 0)
			m_greatCircleDistance = getOrgin().getGreatCircleDistance(getArrivalLocation());
		return m_greatCircleDistance;
	}

	/**
	 * Returns the great circle angle in microdegrees
	 * between the orgin location and the arrival location.
	 * @return
	 */
	public int getGreatCircleAngle()
	{
		// In microdegrees, 180 degrees is 180,000,000, well inside int range.
		if (m_greatCircleAngle < 0)
			m_greatCircleAngle = getOrgin().getGreatCircleAngleInMicrodegrees(getArrivalLocation());
		return m_greatCircleAngle;
	}
	
	public Collection getAvailablePhases()
	{
		Collection allPhases = TravelTimeTables.getAvailablePhases();
		Collection result = new ArrayList(allPhases.size());
		
		// Holds microdegrees, so table minimum and maximum bounds must use the same unit.
		int degree = getGreatCircleAngle();
		
		// Locks the shared phase collection while iterating. This guards against change only if
		// writers lock the same object.
		synchronized (allPhases)
		{
			for (Iterator it = allPhases.iterator(); it.hasNext();)
			{
				String phase = (String) it.next();
				
				// Each listed phase must have a table here, or the bounds check throws
				// NullPointerException.
				TravelTimeTable table = TravelTimeTables.getTravelTimeTable(phase);
				if (degree >= table.getMinimumDegree() && degree <= table.getMaximumDegree())
					result.add(phase);
			}		
		}
		
		return result;
	}
	
	public int getTravelTime(String phase, boolean errLonger)
	{
		TravelTimeTable table = TravelTimeTables.getTravelTimeTable(phase);
		// An unknown phase name is rejected with the name as the message.
		if (table == null)
			throw new IllegalArgumentException(phase);
		
		return table.getTravelTime(getGreatCircleAngle(), errLonger);
	}
	
	public long getArrivalTime(String phase, boolean errLonger)
	{
		long travelTime = getTravelTime(phase, errLonger);
		// The start time is in milliseconds, so table travel times must be too. For example,
		// 1,000,000 + 120,000 gives an arrival of 1,120,000.
		return m_startTime + travelTime;
	}
}
