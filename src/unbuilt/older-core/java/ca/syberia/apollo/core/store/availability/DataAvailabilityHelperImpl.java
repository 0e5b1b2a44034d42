/*
 * Resolves channels to band ids through global or instrument metadata and reports which time
 * ranges a retrieval store holds for them. Most overloads funnel into getDataAvailability(channel,
 * store). String times are parsed to nanoseconds, the active store is taken from the store
 * registry when none is passed, and a start/end pair narrows the result with subList. The
 * areAllDataAvailable variants reuse these lookups and test for a single unbroken range.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.range.LongRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.text.ParseException;

/**
 * Implementation of the DataAvailabilityHelper service.
 */
public class DataAvailabilityHelperImpl implements DataAvailabilityHelper
{
	/**
	 * Uses GlobalMetaFinder's metadata and returns null when the channel maps to no band.
	 */
	public BandId getBandIdFromChannel(NmxField channel)
	{
		GlobalMetadata globalMeta = GlobalMetaFinder.get();
		NmxField bandIdField = globalMeta.getBandIdForChannel(channel);
		BandId bandId = null;

		if(bandIdField != null)
		{
			bandId = new BandId(bandIdField);
		}

		return bandId;
	}

	public BandId getBandIdFromChannel(NmxField channel, InstrumentId instrument)
	{
		// This overload uses the service locator's metadata and the instrument's own
		// channel-to-band mapping.
		GlobalMetadata globalMeta = ApolloServiceLocator.getServiceLocator().getMetadata();
		InstrumentMetadata instrumentMeta = globalMeta.getInstrumentMetadata(instrument);

		NmxField bandId = instrumentMeta.getBandIdForChannel(channel);

		if(bandId != null)
			return new BandId(bandId);
		else
			return null;
	}

	public LongRangeList getDataAvailability(NmxField channel)
	{
		return getDataAvailability(channel, getActiveRetrievalStore());
	}

	public LongRangeList getDataAvailability(NmxField channel, long start, long end)
	{
		return getDataAvailability(channel, getActiveRetrievalStore(), start, end);
	}

	public LongRangeList getDataAvailability(NmxField channel, String start, String end) throws ParseException
	{
		long startTime = getTimeNanoseconds(start);
		long endTime = getTimeNanoseconds(end);

		return getDataAvailability(channel, startTime, endTime);

	}

	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store)
	{
		BandId bandId = getBandIdFromChannel(channel);

		// A channel without a band gives null, and the overloads below pass that null on rather
		// than an empty list.
		if(bandId == null)
			return null;

		return store.getAvailableTimesClone(bandId);
	}

	protected boolean checkIfAllBandIdsValid(NmxField[] channels)
	{
		// Stops at the first channel that has no band; an empty array returns true.
		for(int i = 0; i < channels.length; i++)
		{
			BandId id = getBandIdFromChannel(channels[i]);

			if(id == null)
			{
				return false;
			}
		}
		return true;
	}

	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, String start, String end) throws ParseException
	{
		long startTime = getTimeNanoseconds(start);
		long endTime = getTimeNanoseconds(end);

		return getDataAvailability(channel, store, startTime, endTime);
	}

	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, long start, long end)
	{
		LongRangeList list = getDataAvailability(channel, store);

		if(list == null)
			return null;

		return list.subList(start, end);
	}

	public boolean areAllDataAvailable(NmxField channel)
	{
		LongRangeList list = getDataAvailability(channel);
		// Exactly one range means coverage with no gaps: two ranges such as 0–10 and 20–30 give
		// size 2 and false, and a null list also gives false.
		return list != null && list.size() == 1;
	}

	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store)
	{
		LongRangeList list = getDataAvailability(channel, store);
		return list != null && list.size() == 1;
	}

	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store, String start, String end) throws ParseException
	{
		LongRangeList list = getDataAvailability(channel, store, start, end);
		return list != null && list.size() == 1;
	}

	public boolean areAllDataAvailable(NmxField channel, String start, String end) throws ParseException
	{
		LongRangeList list = getDataAvailability(channel, start, end);
		return list != null && list.size() == 1;
	}

	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store, long start, long end)
	{
		LongRangeList list = getDataAvailability(channel, store, start, end);
		return list != null && list.size() == 1;
	}

	public boolean areAllDataAvailable(NmxField channel, long start, long end)
	{
		LongRangeList list = getDataAvailability(channel, start, end);
		return list != null && list.size() == 1;
	}

	protected long getTomorrowsTimeNanosecs()
	{
		// Current milliseconds times 1,000,000 gives nanoseconds; 86,400 seconds times 10^9 is the
		// added 86,400,000,000,000.
		long time = System.currentTimeMillis()*1000000L;
		return time + 86400000000000L; // 1 day of nanoseconds
	}

	public long getTimeNanoseconds(String time) throws ParseException
	{
		// The string is parsed as ISO 8601 with no zone into milliseconds, then scaled to
		// nanoseconds; a bad string throws ParseException.
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		return formatter.parseToMillis(time) * 1000000L;
	}

	private RetrievalStore getActiveRetrievalStore()
	{
		// Every overload without a store argument queries whichever store the registry reports as
		// active at call time.
		return StoreRegistryFinder.get().getActiveRetrievalStore();
	}
}
