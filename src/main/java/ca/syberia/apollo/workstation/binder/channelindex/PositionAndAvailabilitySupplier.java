package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionAtTimeSupplier;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;

import java.util.Set;

/**
 * Provides geographic positions for channel groups (i.e., channels in the one location) over time.
 */
public interface PositionAndAvailabilitySupplier extends PositionAtTimeSupplier<ChannelGroup> {
    /**
     * Gets the channel groups to search for positions.
     * @return a set of channel groups.
     */
    Set<ChannelGroup> getChannelGroups() throws BinderChannelIndexUpdaterException;

    /**
     * The time ranges over which the channel group exists.
     * @param group the group
     * @param searchTimeNanos the overall range of where the time ranges are sought
     * @return the time ranges from which the group exists
     */
    TimeRangeList getAvailableTimes(ChannelGroup group, TimeRange searchTimeNanos) throws PositionTimeRangesException;
}
