/*
 * Wraps another AvailablePositionsSupplier and caches its position lists, keyed by channel group
 * and time range and grouped by the group's data source through a ByDataSourceCache.
 * getAvailablePositions asks the cache, whose builder either creates a new map from the delegate's
 * answer or fills a missing or empty entry into the existing map; the requested range is then read
 * from that map. Tolerance changes go to both the delegate and this instance, channel groups come
 * straight from the delegate, and clear empties the cache.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bystoreindex;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.ByDataSourceCache;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.TimeRange;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachingAvailablePositionsSupplier extends AbstractAvailablePositionsSupplier {
	/**
	 * Cached value per channel group is a map from each requested time range to the positions the
	 * delegate returned for it.
	 */
	final ByDataSourceCache<ChannelGroup, TimeRange, Map<TimeRange, PositionTimeRangeList>> m_cache = 
			new ByDataSourceCache<ChannelGroup, TimeRange, Map<TimeRange,PositionTimeRangeList>>(
					new GetAvailablePositionsFunction());
	final AvailablePositionsSupplier m_delegate;
	
	public CachingAvailablePositionsSupplier(AvailablePositionsSupplier delegate) {
		// Starts with the delegate's tolerances so both suppliers begin with the same settings.
		super(delegate.getTolerances());
		m_delegate = delegate;
	}
	
	@Override
	public void setTolerances(PositionTimeRangeListTolerances tolerances) {
		// The delegate is updated first, then this instance, so both hold the same tolerances
		// afterwards.
		m_delegate.setTolerances(tolerances);
		super.setTolerances(tolerances);
	}
	
	@Override
	public Set<ChannelGroup> getChannelGroups() throws BinderChannelIndexUpdaterException {
		return m_delegate.getChannelGroups();
	}
	
	public final void clear() {
		m_cache.clear();
	}
	
	@Override
	public PositionTimeRangeList getAvailablePositions(ChannelGroup channelGroup, TimeRange time) 
			throws PositionTimeRangesException {
		// Returns null when the delegate gave null for this range, because the builder then leaves
		// the range out of the map.
		return m_cache.evaluate(channelGroup.getDataSource(), channelGroup, time).get(time);
	}
	
	final class GetAvailablePositionsFunction 
			implements ByDataSourceCache.CacheValueBuilder<ChannelGroup, TimeRange, Map<TimeRange, PositionTimeRangeList>> {
		@Override
		public Map<TimeRange, PositionTimeRangeList> createValue(
				ChannelGroup channelGroup, TimeRange time) throws PositionTimeRangesException {
			Map<TimeRange, PositionTimeRangeList> result = new HashMap<TimeRange, PositionTimeRangeList>();
			PositionTimeRangeList positions = m_delegate.getAvailablePositions(channelGroup, time);
			// A null answer is not stored, so the map lacks the key and a later updateValue asks
			// the delegate again.
			if (positions != null) {
				result.put(time, positions);
			}
			return result;
		}

		@Override
		public Map<TimeRange, PositionTimeRangeList> updateValue(
				Map<TimeRange, PositionTimeRangeList> previousValue, ChannelGroup channelGroup, TimeRange time) 
				throws PositionTimeRangesException {
			// The previous map is changed in place and returned, not copied.
			Map<TimeRange, PositionTimeRangeList> result = previousValue;
			// The delegate is queried again when the range is absent or its cached list is empty;
			// for example, an empty list cached on the first call leads to a fresh delegate call
			// on the second, while a non-empty list is reused.
			if (!result.containsKey(time) || result.get(time).isEmpty()) {
				PositionTimeRangeList positions = m_delegate.getAvailablePositions(channelGroup, time);
				if (positions != null) {
					result.put(time, positions);
				}
			}
			return result;
		}
	}
}
