package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Map;

/**
 * Calculates the position time ranges.
 */
public interface PositionTimeRangesSupplier {
    /**
     * Gets the positions and the time ranges for each based on the provided index and settings.
     * @param progressMonitor the monitor of progress
     * @param oldIndex the index to start from
     * @return a collection of grouped positions and time ranges.
     * @throws PositionTimeRangesException
     */
    Map<ChannelGroup, PositionTimeRangeList> getUpdatedPositionTimeRanges(ProgressMonitor progressMonitor, BinderChannelIndex oldIndex) throws PositionTimeRangesException, BinderChannelIndexUpdaterException;

    /**
     * The means of manipulating/cleaning the index before merging updates into it.
     * @param oldIndex the index to extract the instances from
     * @return the index to apply updates to
     */
    BinderChannelIndex getCurrentIndexToMergeInto(BinderChannelIndex oldIndex);

    /**
     * The means of cleaning up an index after updates have been merged into it.
     * @param oldIndex the index to extract the instances from
     * @return the index now cleaned up
     */
    BinderChannelIndex cleanupIndexAfterMerge(BinderChannelIndex oldIndex);
}
