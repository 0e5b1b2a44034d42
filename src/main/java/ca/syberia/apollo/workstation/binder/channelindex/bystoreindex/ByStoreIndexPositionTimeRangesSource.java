/*
 * Rebuilds the whole position index on each update instead of extending the previous one. It
 * clears the positions cache, lists the channel groups, fetches each group's positions over the
 * configured time range while reporting progress, and returns them keyed by group. The merge
 * starts from a new empty index built from the parameters, and empty record entries are removed
 * afterwards.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndex;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexImpl;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.apollo.workstation.binder.channelindex.PositionTimeRangesSupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ByStoreIndexPositionTimeRangesSource implements PositionTimeRangesSupplier {

	
	private final BinderChannelIndexUpdaterParameters m_parameters;
	private final CachingAvailablePositionsSupplier m_positionsSource;

	/**
	 * Creates a position timerange source using the given parameters and a positionsSource.
	 * 
	 * @param parameters The index parameters, including the time range of interest.
	 * @param positionsSource A cache is assumed.
	 */
	public ByStoreIndexPositionTimeRangesSource(BinderChannelIndexUpdaterParameters parameters, CachingAvailablePositionsSupplier positionsSource) {
		m_positionsSource = positionsSource;
		m_parameters = parameters;
	}
	
	@Override
	public Map<ChannelGroup, PositionTimeRangeList> getUpdatedPositionTimeRanges(ProgressMonitor progress, BinderChannelIndex previousIndex)
	throws BinderChannelIndexUpdaterException, PositionTimeRangesException {

		try {
			// Clearing first keeps positions cached by an earlier update from being reused.
			m_positionsSource.clear(); // the entire index gets rebuilt each time.
			
			progress.setMessage("getting available positions");
			Set<ChannelGroup> channelGroups = m_positionsSource.getChannelGroups();
	
			Map<ChannelGroup, PositionTimeRangeList> result = new HashMap<ChannelGroup, PositionTimeRangeList>();

			// One progress increment per channel group.
			progress.setNumIncrements(channelGroups.size());
			
			for (ChannelGroup channelGroup : channelGroups) {
				
				progress.setMessage("getting available positions for " + channelGroup);

				PositionTimeRangeList availablePositions = 
					m_positionsSource.getAvailablePositions(channelGroup, 
							m_parameters.getTimeRangeNanos());
				// Stored as returned, without any check for null or empty lists.
				result.put(channelGroup, availablePositions);
				
				progress.increment(this, false);
			}
			return result;
		} finally {
			// In a finally block so the monitor is marked done even when a lookup throws.
			progress.setDone(this);
		}
	}

	@Override
	public BinderChannelIndex getCurrentIndexToMergeInto(BinderChannelIndex previousIndex) {
		// The previous index is ignored; merging always starts from an empty index built from the
		// parameters.
		return new BinderChannelIndexImpl(m_parameters);
	}

	@Override
	public BinderChannelIndex cleanupIndexAfterMerge(BinderChannelIndex mergedIndex) {
		// Drops entries left empty after the merge.
		mergedIndex.removeEmptyRecordEntries(); // We've got a fresh one
		return mergedIndex;
	}


}
