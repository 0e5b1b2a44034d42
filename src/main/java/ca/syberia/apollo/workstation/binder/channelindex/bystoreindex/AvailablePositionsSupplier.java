package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.TimeRange;

/**
 * A supplier that also reports each position together with the time range it was reported for.
 */
public interface AvailablePositionsSupplier extends PositionAndAvailabilitySupplier {

	/**
	 * Get the positions and the times they were reported
	 * @param channelGroup The channel group to get the positions for
	 * @param rangeOfInterest The time range to get the positions from.
	 * @return The available positions.
	 */
	PositionTimeRangeList getAvailablePositions(ChannelGroup channelGroup, TimeRange rangeOfInterest) throws PositionTimeRangesException;

	/**
	 * The updater sets this from its parameters before wrapping the supplier in a cache.
	 */
	void setTolerances(PositionTimeRangeListTolerances tolerances);

	PositionTimeRangeListTolerances getTolerances();
}
