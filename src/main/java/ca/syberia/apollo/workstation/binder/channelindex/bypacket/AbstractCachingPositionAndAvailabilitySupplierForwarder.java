/*
 * Puts a position cache in front of another position-and-availability supplier. getPosition first
 * lets the subclass map the requested time to a nearest time through getNearestTime. It then looks
 * that time up in a cache keyed by the channel group's data source. The cached value is a map from
 * time to position, filled by the inner GetPositionFunction through doGetPosition, which asks the
 * delegate. Availability and channel-group queries go straight to the delegate, uncached. clear
 * empties this cache and also the delegate's cache when the delegate caches too.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.ByDataSourceCache;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

abstract class AbstractCachingPositionAndAvailabilitySupplierForwarder implements CachingPositionAndAvailabilitySupplier
{
	/**
	 * Cache entries are keyed by InstrumentId, not by ChannelGroup, so channel groups that share a
	 * data source also share one time-to-position map.
	 */
	private final ByDataSourceCache<ChannelGroup, Long, Map<Long,Position>> m_cache = new ByDataSourceCache
	<ChannelGroup, Long, Map<Long,Position>>( new GetPositionFunction() );
	private final PositionAndAvailabilitySupplier m_delegate;
	private final boolean m_isForwardingToCachingTimeSource;
	
	protected AbstractCachingPositionAndAvailabilitySupplierForwarder( PositionAndAvailabilitySupplier delegate )
	{
		m_delegate = delegate;
		// Decided once, at construction, so that clear() only passes the call on when the delegate
		// keeps a cache of its own.
		m_isForwardingToCachingTimeSource = m_delegate instanceof CachingPositionAndAvailabilitySupplier;
	}
	
	@Override
	public void clear()
	{
		m_cache.clear();
		if ( m_isForwardingToCachingTimeSource )
		{
			CachingPositionAndAvailabilitySupplier cachingTimeSourceDelegate = ( CachingPositionAndAvailabilitySupplier )m_delegate;
			cachingTimeSourceDelegate.clear();
		}
	}

	@Override
	public Map< InstrumentId, ChannelGroup > getCachedInstrumentsAndAuthorityKeys() throws BinderChannelIndexUpdaterException
	{
		Map< InstrumentId, ChannelGroup > result = new HashMap< InstrumentId, ChannelGroup >();
		for ( ChannelGroup channelGroup : getChannelGroups() )
		{
			// Only data sources that already have a cache entry are reported. If several groups
			// share a data source, HashMap.put keeps the one iterated last.
			if ( m_cache.contains( channelGroup.getDataSource() ) )
			{
				result.put( channelGroup.getDataSource(), channelGroup );
			}
		}
		return result;
	}

	@Override
	public Position getPosition( ChannelGroup channelGroup, long inWhenNanos ) throws PositionTimeRangesException
	{
		InstrumentId dataSource = channelGroup.getDataSource();
		// Subclasses can move the time here, so that nearby query times land on one map key and
		// one delegate call.
		Long nearestTime = getNearestTime( channelGroup, inWhenNanos );
		
		// The cache key is the data source, while channelGroup and nearestTime are passed on to
		// createValue or updateValue below.
		Map< Long, Position > map = m_cache.evaluate( dataSource, channelGroup, nearestTime );
		return map.get( nearestTime );
	}

	protected Position doGetPosition( ChannelGroup key, Long whenKey ) throws PositionTimeRangesException
	{
		return m_delegate.getPosition( key, whenKey );
	}

	/**
	 * Must return the time whose position should be fetched and cached for a request at
	 * inWhenNanos.
	 */
	protected abstract long getNearestTime( ChannelGroup channelGroup, long inWhenNanos ) throws PositionTimeRangesException;
	
	@Override
	public TimeRangeList getAvailableTimes( ChannelGroup key, TimeRange rangeOfInterest ) throws PositionTimeRangesException
	{
		return m_delegate.getAvailableTimes( key, rangeOfInterest );
	}

	@Override
	public Set< ChannelGroup > getChannelGroups() throws BinderChannelIndexUpdaterException
	{
		return m_delegate.getChannelGroups();
	}

	protected final PositionAndAvailabilitySupplier getDelegate()
	{
		return m_delegate;
	}

	final class GetPositionFunction implements ByDataSourceCache.CacheValueBuilder<ChannelGroup, Long, Map<Long, Position>>
	{

		@Override
		public Map< Long, Position > createValue( ChannelGroup channelGroup, Long when ) throws PositionTimeRangesException
		{
			Map< Long, Position > result = new HashMap< Long, Position >();
			Position position = doGetPosition( channelGroup, when );
			result.put( when, position );
			return result;
		}

		@Override
		public Map< Long, Position > updateValue( Map< Long, Position > previousValue, ChannelGroup channelGroup, Long when )
				throws PositionTimeRangesException
		{
			Map< Long, Position > result = previousValue;
			// The position is fetched only if this time is missing, so a second request for a time
			// already stored in this data source's map never reaches the delegate, even through a
			// different channel group.
			if ( !result.containsKey( when ) )
			{
				Position position = doGetPosition( channelGroup, when );
				result.put( when, position );
			}
			return result;
		}
	}
}
