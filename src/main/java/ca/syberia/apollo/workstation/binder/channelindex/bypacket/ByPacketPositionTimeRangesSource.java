/*
 * Works out which position time ranges must be added to a channel index when it is updated.
 * getUpdatedPositionTimeRanges clears the supplier's cache and collects each channel group's
 * current availability, clipped to the query range. It then takes away what the previous index
 * already holds and asks a PositionTimeRangeListBuilder for positions covering only the remainder.
 * Groups that share a data source reuse the position ranges already built for that source. The two
 * availability maps from the last run are kept in fields, and cleanupIndexAfterMerge uses them
 * later. So cleanupIndexAfterMerge has to follow a successful getUpdatedPositionTimeRanges,
 * because before that the fields are null.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndex;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterParameters;
import ca.syberia.apollo.workstation.binder.channelindex.PositionTimeRangesSupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangeListBuilder;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class ByPacketPositionTimeRangesSource implements PositionTimeRangesSupplier
{
	private final CachingPositionAndAvailabilitySupplier m_source;
	private final BinderChannelIndexUpdaterParameters m_parameters;
    /**
     * Set only once getUpdatedPositionTimeRanges succeeds, and read by cleanupIndexAfterMerge to
     * strip out availability and keys that have gone.
     */
    private Map< ChannelGroup, TimeRangeList > m_currentAvailabilitiesForKeys;
    private Map< ChannelGroup, TimeRangeList > m_previousAvailabilitiesForKeys;
        
    ByPacketPositionTimeRangesSource( BinderChannelIndexUpdaterParameters parameters, CachingPositionAndAvailabilitySupplier source )
	{
        m_parameters = parameters;
        m_source = source;
	}

    @Override
    public BinderChannelIndex getCurrentIndexToMergeInto( BinderChannelIndex previousIndex )
    {
        // The merge happens on the result of previousIndex.copy() rather than on previousIndex
        // itself.
        return previousIndex.copy();
    }

    @Override
    public BinderChannelIndex cleanupIndexAfterMerge( BinderChannelIndex mergedIndex )
    {
        mergedIndex.removeGoneAvailabilites( m_currentAvailabilitiesForKeys, m_previousAvailabilitiesForKeys );
        mergedIndex.removeGoneKeys( m_currentAvailabilitiesForKeys, m_previousAvailabilitiesForKeys );
        mergedIndex.removeEmptyRecordEntries();
        return mergedIndex;
    }

    @Override
    public Map< ChannelGroup, PositionTimeRangeList > getUpdatedPositionTimeRanges( ProgressMonitor progress,
        BinderChannelIndex previousIndex ) throws 
            PositionTimeRangesException, BinderChannelIndexUpdaterException
	{
		try
		{
            // Cleared at the start of each update, so the availabilities and positions read below
            // come from the delegate and not from an earlier run.
            m_source.clear();
			progress.setMessage( "getting availabilities" );
			
			progress.setPercentDone( this, 1 );
			
			// The first half of the progress goes to availabilities and the second half to
			// position times.
			Map< ChannelGroup, TimeRangeList > currentAvailabilitiesForKeys = getCurrentAvailabilities( new ProgressMonitor( "get current availabilities", progress, 50.0f, false ) );
			Map< ChannelGroup, TimeRangeList > previousAvailabilitiesForKeys = previousIndex.getAvailability();
			progress.setPercentDone( this, 50 );
			Map< ChannelGroup, PositionTimeRangeList > positionTimesForKeys = getNewPositionTimes( currentAvailabilitiesForKeys, previousAvailabilitiesForKeys,
			    new ProgressMonitor( "get new position times", progress, 50.0f, false ) );
			
			// These are stored only after both steps have finished without throwing, so a failed
			// run leaves the maps of the previous run in place.
			m_currentAvailabilitiesForKeys = currentAvailabilitiesForKeys;
			m_previousAvailabilitiesForKeys = previousAvailabilitiesForKeys;
			
			return positionTimesForKeys;
		}
		finally
		{
			progress.setDone( this );
		}
	}

	private Map< ChannelGroup, TimeRangeList > getCurrentAvailabilities( ProgressMonitor progress ) throws PositionTimeRangesException, BinderChannelIndexUpdaterException
	{
		Map< ChannelGroup, TimeRangeList > result = new HashMap< ChannelGroup, TimeRangeList >();
		InclusiveExclusiveTimeRange timeRangeNanos = m_parameters.getTimeRangeNanos();
        long queryStartNanos = timeRangeNanos.getStart();
        long queryEndNanos = timeRangeNanos.getEnd();
		
		Set< ChannelGroup > channelGroups = m_source.getChannelGroups();
		progress.setNumIncrements( channelGroups.size() );
		
		for ( ChannelGroup channelGroup : channelGroups )
		{
			progress.setMessage( "getting availability for " + channelGroup );
			TimeRangeList totalAvailabilityNanos = m_source.getAvailableTimes( channelGroup, timeRangeNanos );
			// Clips the supplier's availability to the query window. Groups left with no time in
			// that window are left out of the result map, so the later steps never see them.
			TimeRangeList availabilityWithinQueryNanos = new TimeRangeList( totalAvailabilityNanos.subList( queryStartNanos, queryEndNanos ) );
			if ( !availabilityWithinQueryNanos.isEmpty() )
			{
				result.put( channelGroup, availabilityWithinQueryNanos );
			}
			progress.increment( this, false );
		}
		return result;
	}
	
	private Map< ChannelGroup, PositionTimeRangeList > getNewPositionTimes(
	    Map< ChannelGroup, TimeRangeList > currentAvailabilitiesForKeys, 
	    Map< ChannelGroup, TimeRangeList > lastAvailabilitiesForKeys, 
	    ProgressMonitor progress ) throws PositionTimeRangesException
	{
		try
		{
			Map< ChannelGroup, PositionTimeRangeList > positionTimesForKeys = new HashMap< ChannelGroup, PositionTimeRangeList >();
			Map< InstrumentId, PositionTimeRangeList > positionTimesForDataSources = new HashMap< InstrumentId, PositionTimeRangeList >();
			
			// With no keys this float division gives Infinity rather than throwing, and the loop
			// below does not run.
			float progressIncrement = 100.0f / currentAvailabilitiesForKeys.keySet().size();
			for ( ChannelGroup key : currentAvailabilitiesForKeys.keySet() )
			{
				ProgressMonitor subProgress = new ProgressMonitor( "get current position times for " + key, progress, progressIncrement );
				subProgress.setMessage( "getting lat/long values for " + key );
				// Only time the previous index does not already cover for this key gets new
				// positions. For example, current 0–100 against previous 0–60 leaves about 60–100.
				TimeRangeList contextAvailability = getTimeRangesUnspecifiedForKey( key, currentAvailabilitiesForKeys, lastAvailabilitiesForKeys );
				
				if ( contextAvailability.isEmpty() )
				{
					//nothing new for this key beyond what the previous index already holds
					continue;
				}
				
				PositionTimeRangeListBuilder<ChannelGroup> builder = 
				        new PositionTimeRangeListBuilder< ChannelGroup >( m_source, m_parameters.getTolerances() );
				InstrumentId dataSource = key.getDataSource();
				if ( positionTimesForDataSources.containsKey( dataSource ) )
				{
					//we already have some position times for this data source
					//so only compute the remainder and then add those to the
					//existing position times for this source
					PositionTimeRangeList positionTimesForDataSource = positionTimesForDataSources.get( dataSource );
					// Positions for this data source were already built for another channel group.
					// Only the part of the context not yet covered is sent to the builder, and the
					// results are appended to the shared list.
					TimeRangeList dataSourcePositionTimeAvailability = getAvailabilityFromPositionTimes( positionTimesForDataSource );
					TimeRangeList keyUnspecifiedTimeRanges = getUnspecifiedTimeRanges( dataSourcePositionTimeAvailability, contextAvailability );
					PositionTimeRangeList newPositionTimes = builder.getPositionTimesForKeyDuringTimeRanges( subProgress, key, keyUnspecifiedTimeRanges, 
						m_parameters.isSearchExhaustive() );
					positionTimesForDataSource.addAll( newPositionTimes );
					// The shared list can run beyond this key's context, so it is clipped back to
					// the context before being stored for this key.
					PositionTimeRangeList positionTimeRanges = createPositionTimesSubList( positionTimesForDataSource, contextAvailability );
					positionTimesForKeys.put( key, positionTimeRanges );	
				}
				else
				{
					PositionTimeRangeList positionTimeRanges = builder.getPositionTimesForKeyDuringTimeRanges( subProgress, key, contextAvailability, 
						m_parameters.isSearchExhaustive() );
					positionTimesForKeys.put( key, positionTimeRanges );	
					// Recorded under the data source, so later channel groups with the same source
					// can start from these ranges.
					positionTimesForDataSources.put( dataSource, new PositionTimeRangeList( positionTimeRanges ) );
				}
			}
			
			return positionTimesForKeys;
		}
		finally
		{
			progress.setDone( this );
		}
	}
	
	/**
	 * Intersects each position range with the context and emits one PositionTimeRange for each
	 * overlapping piece, all with the same position. For example, a range of 50–120 at P, against
	 * a context of 60–80 and 90–100, yields 60–80 at P and 90–100 at P.
	 */
	private PositionTimeRangeList createPositionTimesSubList( PositionTimeRangeList fromList, TimeRangeList context )
	{
		PositionTimeRangeList result = new PositionTimeRangeList();
		for ( PositionTimeRange positionTimeRange : fromList )
		{
			TimeRangeList subList = new TimeRangeList( context.subList( positionTimeRange.getTimeRange().getStart(), positionTimeRange.getTimeRange().getEnd() ) );
			for ( int i = 0; i < subList.size(); i++ )
			{
				result.add( new PositionTimeRange( subList.get( i ), positionTimeRange.getPosition() ) );
			}
		}
		return result;
	}

	private TimeRangeList getTimeRangesUnspecifiedForKey( ChannelGroup key, Map< ChannelGroup, 
	        TimeRangeList > currentAvailabilitiesForKeys, 
	        Map< ChannelGroup, TimeRangeList > lastAvailabilitiesForKeys )
	{
		// A key with no current availability returns an empty list, and the caller then skips it.
		TimeRangeList keyAvailability = currentAvailabilitiesForKeys.get( key );
		if ( keyAvailability == null )
		{
			return new TimeRangeList();
		}
		
		TimeRangeList alreadySpecified = lastAvailabilitiesForKeys.get( key );
		// The cast picks the LongRangeList constructor and remove overloads. With no previous
		// availability for the key, the whole current availability is returned.
		TimeRangeList contextAvailability = new TimeRangeList( ( LongRangeList )keyAvailability );
		if ( alreadySpecified != null )
		{
			contextAvailability.remove( ( LongRangeList )alreadySpecified );
		}
		return contextAvailability;
	}

	private TimeRangeList getAvailabilityFromPositionTimes( PositionTimeRangeList positionTimeRanges )
	{
		TimeRangeList availability = new TimeRangeList();
		for ( PositionTimeRange positionTimeRange : positionTimeRanges )
		{
			// Merging joins the time spans of every position range into one availability list.
			availability.merge( positionTimeRange.getTimeRange() );
		}
		return availability;
	}

	private TimeRangeList getUnspecifiedTimeRanges( TimeRangeList specifiedRanges, 
	    TimeRangeList newRanges )
	{
		// Returns the new ranges minus those already specified.
		TimeRangeList unspecifiedRanges = new TimeRangeList( ( LongRangeList )newRanges );
		unspecifiedRanges.remove( ( LongRangeList )specifiedRanges );
		return unspecifiedRanges;
	}
}
