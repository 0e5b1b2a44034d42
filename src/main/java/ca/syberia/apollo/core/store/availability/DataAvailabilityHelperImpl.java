/*
 * Answers availability questions per channel by resolving the channel to a band and asking a
 * retrieval store for that band's available times. The overloads funnel into one another: ISO 8601
 * strings are parsed to nanoseconds, calls without a store use whichever store is active at that
 * moment, and bounded calls cut the full list down with subList. The areAllDataAvailable variants
 * treat exactly one range as gap-free, so a channel with no band and an empty list both count as
 * not available.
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

public class DataAvailabilityHelperImpl implements DataAvailabilityHelper {
	
	/**
	 * The fully qualified name is needed because DataAvailabilityHelper in this package means the
	 * interface being implemented, not the class whose static lookup is called here.
	 */
	public BandId getBandIdFromChannel(NmxField channelId) {
		return ca.syberia.apollo.core.store.DataAvailabilityHelper.getBandForChannel(channelId, GlobalMetaFinder.get());
	}

	public BandId getBandIdFromChannel(NmxField channelId, InstrumentId instrument) {
		GlobalMetadata globalMeta  = ApolloServiceLocator.getServiceLocator().getMetadata();
		InstrumentMetadata instrumentMeta = globalMeta.getInstrumentMetadata(instrument);
		// A channel the instrument has no band for yields null rather than a BandId.
		NmxField bandId = instrumentMeta.getBandIdForChannel(channelId);
		if (bandId != null) {
			return BandId.get(bandId);
		} else {
			return null;
		}
	}





	public LongRangeList getDataAvailability(NmxField channel) {
		return getDataAvailability(channel, getActiveRetrievalStore());
	}
	public LongRangeList getDataAvailability(NmxField channel, long startTime, long endTime) {
		return getDataAvailability(channel, getActiveRetrievalStore(), startTime, endTime);
	}
	public LongRangeList getDataAvailability(NmxField channel, String startTime, String endTime) throws ParseException {
		long start = getTimeNanoseconds(startTime);
		long end = getTimeNanoseconds(endTime);
		return getDataAvailability(channel, start, end);
	}
	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store) {
		BandId bandId = getBandIdFromChannel(channel);
		// Null here means the channel has no band; it flows back unchanged through the bounded
		// overloads and becomes false in areAllDataAvailable.
		if (bandId == null) {
			return null;
		} else {
			return store.getAvailableTimesClone(bandId);
		}
	}




	/**
	 * Stops at the first channel without a band; an empty array returns true.
	 */
	protected boolean checkIfAllBandIdsValid(NmxField[] channels) {
		BandId id;
		for(int i = 0; i < channels.length; i++) {
			id = getBandIdFromChannel(channels[i]);
			if (id == null) {
				return false;
			} 
		}
		return true;
	}
	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, String startTime, String endTime) throws ParseException {
		long start = getTimeNanoseconds(startTime);
		long end = getTimeNanoseconds(endTime);
		return getDataAvailability(channel, store, start, end);
	}
	public LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, long startTime, long endTime) {
		// The unbounded lookup runs first, so a channel with no band returns null before any
		// filtering.
		LongRangeList list = getDataAvailability(channel, store);
		if (list == null) {
			return null;
		} else {
			return list.subList(startTime, endTime);
		}
	}
	public boolean areAllDataAvailable(NmxField channel) {
		LongRangeList list = getDataAvailability(channel);
		// Exactly one range means no holes: two ranges, such as 0 to 5 and 8 to 10, mark a gap and
		// give false, as does an empty list.
		return (list != null && list.size() == 1);
	}
	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store) {
		LongRangeList list = getDataAvailability(channel, store);
		return (list != null && list.size() == 1);
	}
	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store, String startTime, String endTime) throws ParseException {
		LongRangeList list = getDataAvailability(channel, store, startTime, endTime);
		return (list != null && list.size() == 1);
	}
	public boolean areAllDataAvailable(NmxField channel, String startTime, String endTime) throws ParseException {
		LongRangeList list = getDataAvailability(channel, startTime, endTime);
		return (list != null && list.size() == 1);
	}
	public boolean areAllDataAvailable(NmxField channel, RetrievalStore store, long startTime, long endTime) {
		LongRangeList list = getDataAvailability(channel, store, startTime, endTime);
		return (list != null && list.size() == 1);
	}
	public boolean areAllDataAvailable(NmxField channel, long startTime, long endTime) {
		LongRangeList list = getDataAvailability(channel, startTime, endTime);
		return (list != null && list.size() == 1);
	}
	protected long getTomorrowsTimeNanosecs() {
		// System time has millisecond resolution, so scaling by 1,000,000 gives a nanosecond value
		// ending in six zeros.
		long time = System.currentTimeMillis() * 1000000L;
		// one day in nanoseconds
		return time + 86400000000000L;
	}
	public long getTimeNanoseconds(String time) throws ParseException {
	  // Parsed milliseconds scale by 1,000,000, so 1,500 ms becomes 1,500,000,000 ns; a bad string
	  // throws ParseException before any store is touched.
	  DateFormatter formatter = DateFormats.getISO8601NoZone();
	  return formatter.parseToMillis(time) * 1000000L;
	}

	
	private RetrievalStore getActiveRetrievalStore() {
		// Looked up again on each call with no caching, so consecutive calls may see different
		// stores if the active one changes.
		return StoreRegistryFinder.get().getActiveRetrievalStore();
	}

}
