/*
 * Forwarder that treats short gaps in a channel group's availability as available. A gap counts as
 * short if it is below a threshold: either the time it takes to travel the position tolerance at
 * MAX_INSTRUMENT_SPEED, or the time resolution, whichever is larger. The gaps found are cached per
 * key, together with the range they were computed for. getAvailableTimes adds them to the
 * delegate's availability. getNearestTime moves any time that falls inside such a gap to just past
 * the gap's end, so position lookups land on real data.
 */
package ca.syberia.apollo.workstation.binder.channelindex.bypacket;

import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.apollo.workstation.util.Pair;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.Time;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwarder class that treats small, insignificant gaps in the data
 * as available.
 */
class OmittedGapPositionAndAvailabilitySupplierForwarder extends AbstractCachingPositionAndAvailabilitySupplierForwarder
{
    private static final int MAX_INSTRUMENT_SPEED = 40000;
    private final long m_smallestSignificantGapSpanNanos;
	private final Map< ChannelGroup, Pair< TimeRange, LongRangeList< TimeRange > > > m_omittedGapsForKeys;
	
    public OmittedGapPositionAndAvailabilitySupplierForwarder( PositionAndAvailabilitySupplier delegate, 
        double toleranceMetres, long timeResolutionNanos )
    {
        super( delegate );
        // Dividing by the nanoseconds in an hour turns the speed into metres per nanosecond. The
        // quotient is therefore the nanoseconds needed to travel toleranceMetres, and it is never
        // allowed below timeResolutionNanos. For example, 400 m at 40000 per hour takes 0.01 h,
        // which is 36 s.
        m_smallestSignificantGapSpanNanos = Math.max( ( long )( toleranceMetres / ( MAX_INSTRUMENT_SPEED / Time.hoursToNanos( 1.0 ) ) ), timeResolutionNanos );
        m_omittedGapsForKeys = new HashMap< ChannelGroup, Pair< TimeRange, LongRangeList< TimeRange > > >();
	}
    
    @Override
    public final void clear()
    {
        super.clear();
        // Also drops the cached gaps, so they are worked out again against fresh availability.
        m_omittedGapsForKeys.clear();
    }

    LongRangeList< TimeRange > getOmmitedGaps( ChannelGroup key, TimeRange timerange ) throws PositionTimeRangesException
	{
    	Pair< TimeRange, LongRangeList< TimeRange > > pair = m_omittedGapsForKeys.get( key );
    	
    	//drop the cached gaps if the requested range is not covered by the cached range
    	if ( pair != null && pair.getFirst() != null && timerange != null && !pair.getFirst().contains( timerange ) )
    	{
    		m_omittedGapsForKeys.remove( key );
    		pair = null;
    	}
    	
    	//this is not thread safe
    	if ( pair == null )
    	{
    		LongRangeList< TimeRange > omittedGaps = new LongRangeList< TimeRange >();
    		
    		LongRangeList< TimeRange > availabilities = ( LongRangeList< TimeRange > )super.getAvailableTimes( key, timerange );
    		// The gaps are the inverse of the availability. With a 36 s threshold, a 10 s gap is
    		// kept as omitted and a 5 min gap is not.
    		LongRangeList< TimeRange > gaps = availabilities.inverse();
    		
    		for ( int i = 0; i < gaps.size(); i++ )
    		{
    			TimeRange gap = gaps.get( i );
    			long span = gap.getEnd() - gap.getStart();
    			if ( span < m_smallestSignificantGapSpanNanos )
    			{
    				omittedGaps.add( gap );
    			}
    		}
    		
    		m_omittedGapsForKeys.put( key, new Pair< TimeRange, LongRangeList< TimeRange > >( timerange, omittedGaps ) );
    	}
    	
		return m_omittedGapsForKeys.get( key ).getSecond();
	}

    @Override
    public TimeRangeList getAvailableTimes( ChannelGroup key, TimeRange rangeOfInterest )  throws PositionTimeRangesException
    {
    	TimeRangeList availabilityNanos = super.getAvailableTimes( key, rangeOfInterest );
    	// The omitted gaps are appended to the delegate's availability, so short holes show up as
    	// covered time.
    	availabilityNanos.addAll( getOmmitedGaps( key, rangeOfInterest ) );
		return availabilityNanos;
    }

    @Override
    protected long getNearestTime( ChannelGroup key, long inWhenNanos )
        throws PositionTimeRangesException
    {
        LongRangeList< TimeRange > omittedGaps = getOmmitedGaps( key, null );
        TimeRange found = null;
        for ( TimeRange next : omittedGaps )
        {
            if ( next.contains( inWhenNanos ) )
            {
                found = next;
                break;
            }
        }
        // A time inside an omitted gap moves to one nanosecond past the gap's end, and any other
        // time is returned unchanged. For example, with a gap of 100–200, a request at 150 becomes
        // 201.
        return found != null ? found.getEnd() + 1 : inWhenNanos;
    }
}
