/*
 * Caches availability per instrument, so that every channel group with the same data source reuses
 * the availability fetched for the first such group, which is kept as that instrument's authority
 * key. Every position request is answered by asking the delegate for the authority key's position
 * at the inclusive end of that cached availability. The requested time is ignored, so each group
 * reports one fixed position.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class StaticNetworkPositionAndAvailabilitySupplierForwarder extends AbstractCachingPositionAndAvailabilitySupplierForwarder {

	/**
	 * Keyed by data source rather than by channel group, so groups sharing an instrument share one
	 * entry.
	 */
	private final Map<InstrumentId, TimeRangeList> m_availabilitiesForInstrumentsCache = new HashMap<InstrumentId, TimeRangeList>();
	/**
	 * Written only on a cache miss, together with the availability entry, so both maps always hold
	 * the same instruments.
	 */
	private final Map<InstrumentId, ChannelGroup> m_authorityKeysForInstruments = new HashMap<InstrumentId, ChannelGroup>();
	private final InclusiveExclusiveTimeRange m_rangeOfInterest;
	
	public StaticNetworkPositionAndAvailabilitySupplierForwarder(PositionAndAvailabilitySupplier delegate, InclusiveExclusiveTimeRange rangeOfInterest) {
		super(delegate);
		m_rangeOfInterest = rangeOfInterest;
	}

	/**
	 * Clears the inherited cache and both maps together, keeping their key sets equal.
	 */
	public void clear() {
		super.clear();
		
		m_availabilitiesForInstrumentsCache.clear();
		m_authorityKeysForInstruments.clear();
	}

	public Map<InstrumentId, ChannelGroup> getCachedInstrumentsAndAuthorityKeys() throws BinderChannelIndexUpdaterException {
		return Collections.unmodifiableMap( m_authorityKeysForInstruments );
	}

	/**
	 * The range only matters on the first miss for a data source: a later call with a different
	 * range still gets the first result.
	 */
	public TimeRangeList getAvailableTimes(ChannelGroup key, TimeRange rangeOfInterest) throws PositionTimeRangesException {
		InstrumentId dataSource = key.getDataSource();
		if ( m_availabilitiesForInstrumentsCache.containsKey( dataSource )) 
			return m_availabilitiesForInstrumentsCache.get( dataSource );
		
		TimeRangeList availability = super.getAvailableTimes(key, rangeOfInterest);
		m_availabilitiesForInstrumentsCache.put( dataSource, availability );
		m_authorityKeysForInstruments.put( dataSource, key );
		return availability;
	}
	
	@Override
	protected long getNearestTime(ChannelGroup key, long inWhenNanos) {
		return Long.MAX_VALUE;
	}

	@Override
	protected Position doGetPosition(ChannelGroup key, Long whenKey) throws PositionTimeRangesException {

		@SuppressWarnings("unchecked")
		LongRangeList<TimeRange> availabilityNanos = (LongRangeList) getAvailableTimes(key, m_rangeOfInterest);
		ChannelGroup authorityKey = m_authorityKeysForInstruments.get( key.getDataSource() );
		return getDelegate().getPosition(authorityKey, getInclusiveEnd(availabilityNanos));
	}

	/**
	 * Example: if the last range ends at 200 exclusive, the position is read at 199; if it ends at
	 * 200 inclusive, at 200.
	 */
	private long getInclusiveEnd(LongRangeList<TimeRange> availabilityNanos) {
		
		return availabilityNanos.get(availabilityNanos.size() - 1).isEndInclusive() ? 
				availabilityNanos.getMaxEnd() : availabilityNanos.getMaxEnd() - 1;
	}

}
