package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

/**
 * Resolves one channel group over the given positions and time ranges, merging results into the
 * index. Misses are added to the returned collector instead of being thrown, so it can be passed
 * into the next call.
 */
public interface BinderRecordResolver {
    /**
     *
     * @param channelGroup the group of one or more channels with the same physical location
     * @param progressMonitor the monitor of the channel resolution progress
     * @param positionTimeRanges the positions and time ranges to search for
     * @param notFounds a holder for notFounds
     * @param index the index to merge into
     * @return the notFounds with appropriate additions
     * @throws BinderChannelIndexUpdaterException
     * @throws IOException
     * @throws PositionTimeRangesException
     */
    ChannelRecordNotFoundException resolveAllAndMerge(ChannelGroup channelGroup, ProgressMonitor progressMonitor, PositionTimeRangeList positionTimeRanges, ChannelRecordNotFoundException notFounds, BinderChannelIndex index) throws BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException;
}
