package ca.syberia.servlet.playback;

import ca.syberia.geographic.MapRegionIF;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;

import java.util.List;

/**
 * Container for the available ranges of a Band.
 * 
 */
public class BandInfo
{
	/**
	 * Nothing is cached here. Every accessor queries NPStore.instance() with this id on each call.
	 */
	private BandId m_bandId = null;

	/**
	 * 
	 * Create a BandInfo object for the given band string.
	 * 
	 * @param bandName  A BandId string.
	 */
	public BandInfo(String bandName)
	{	this(new BandId(bandName));
	}
	
	/**
	 * 
	 * Create a BandInfo object for the given band.
	 * 
	 * @param band  A BandId.
	 */
	public BandInfo(BandId band)
	{	m_bandId = band;
	}
	
	public BandId getBandId()
	{	return m_bandId;
	}
	
	/**
	 * 
	 * Get a clone of LongRangeList representing the ranges of time
	 * for this band.
	 * 
	 * @return  Available time ranges.
	 */
	public LongRangeList getTimes()
	{
		return
			NPStore.instance().getAvailableTimesClone(getBandId());
	}
	
	/**
	 * 
	 * Get a clone of a list of packet Ranges for this Band.
	 * 
	 * @return  a list of the available packet ranges
	 * 
	 */
	public List getPacketRanges()
	{
		return
			NPStore.instance().getAvailableRangesClone(getBandId());
	}

	/**
	 * 
	 * Gets the overall available time of this band as a range.
	 * 
	 * @return  Overall time available
	 */
	public TimeRange getOverallTime()
	{
		return NPStore.instance()
				.getOverallAvailableTime(getBandId());
	}

	/**
	 * 
	 * Get a MapRegion representing a grouping of the
	 * available packet ranges.
	 * 
	 * @return  a MapRegion for the available packet ranges.
	 */
	public MapRegionIF getMapRegion()
	{
		return NPStore.instance().getAvailableMapRegion(getBandId());
	}
	
	/**
	 * Later calls to the accessors then report on the new band.
	 */
	public void setBandId(BandId id)
	{	m_bandId = id;
	}
	
}
