/*
 * Implements availability and single-time position lookups on top of getAvailablePositions, which
 * subclasses supply, and holds the tolerances they may use. Availability keeps only the time
 * ranges of the returned positions; position queries a one-nanosecond range and picks the range
 * containing the instant.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;

public abstract class AbstractAvailablePositionsSupplier implements AvailablePositionsSupplier {
	
	/**
	 * Volatile so a setTolerances call on one thread is seen by lookups on others; null unless
	 * given.
	 */
	private volatile PositionTimeRangeListTolerances m_tolerances;

	public AbstractAvailablePositionsSupplier() {
		this(null);
	}
	
	public AbstractAvailablePositionsSupplier(PositionTimeRangeListTolerances tolerances) {
		m_tolerances = tolerances;
	}

	@Override
	public void setTolerances(PositionTimeRangeListTolerances tolerances) {
		m_tolerances = tolerances;
	}
	
	@Override
	public final PositionTimeRangeListTolerances getTolerances() {
		return m_tolerances;
	}
	
	@Override
	public TimeRangeList getAvailableTimes(ChannelGroup channelGroup, TimeRange rangeOfInterest) throws PositionTimeRangesException {
		if ( rangeOfInterest == null )
			throw new IllegalArgumentException("Must scope the availability by timerange");
		
		PositionTimeRangeList availablePositions = getAvailablePositions(channelGroup, rangeOfInterest);
		
		TimeRangeList result = new TimeRangeList(); 
		// A null result from the subclass is treated as no availability.
		if ( availablePositions != null )
			for ( PositionTimeRange range: availablePositions )
				result.add(range.getTimeRange());
		
		return result;
	}
	
	@Override
	public Position getPosition(ChannelGroup channelGroup, long whenNanos) throws PositionTimeRangesException {
		// Example: whenNanos 500 asks for 500 inclusive to 501 exclusive, then returns the
		// position of the first range containing 500, or null if none does.
		final PositionTimeRangeList availablePositions = getAvailablePositions(channelGroup, new InclusiveExclusiveTimeRange(whenNanos, whenNanos + 1));
		if ( availablePositions != null )
			for (PositionTimeRange range: availablePositions)
				if ( range.getTimeRange().contains(whenNanos))
					return range.getPosition();
		
		return null;
	}
	
}
