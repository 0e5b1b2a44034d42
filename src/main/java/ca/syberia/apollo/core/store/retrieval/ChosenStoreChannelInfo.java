/*
 * Pairs a channel with a retrieval store and works out, on first request, the time ranges for
 * which that store holds data on the channel. The earliest start and latest end of those ranges
 * are then offered both as raw nanosecond values and as ISO 8601 text with milliseconds. The
 * availability list is computed once and cached, so every start and end accessor reads the same
 * result.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.store.availability.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.LongRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.util.Set;

public class ChosenStoreChannelInfo {
	private NmxField m_channel;
	private RetrievalStore m_store;

	/**
	 * Cached availability; it stays null until getDataAvailability first completes without
	 * throwing.
	 */
	private LongRangeList m_dataAvailability;
	
	/**
	 * Divisor that turns nanosecond times into the milliseconds the date formatter expects.
	 */
	private static final long NS_TO_MS = 1000*1000;

	public ChosenStoreChannelInfo(NmxField chan, RetrievalStore store) {
		setChannel(chan);
		setStore(store);
	}


	private void setChannel(NmxField channel) {
		m_channel = channel;
	}

	private RetrievalStore getStore() {
		return m_store;
	}

	private void setStore(RetrievalStore store) {
		m_store = store;
	}
	
	/**
	 * Chooses between two lookups. When the helper can map the channel to a band, the helper
	 * computes availability against the store. Otherwise the store's own available times are used
	 * for a band found by name matching. If either lookup throws, the cache stays null and the
	 * next call tries again.
	 */
	public LongRangeList getDataAvailability() throws Exception {
		if(m_dataAvailability == null) {
			DataAvailabilityHelper helper = new DataAvailabilityHelperImpl();
			BandId bandId = helper.getBandIdFromChannel(getChannel());
			if(bandId == null) {
				m_dataAvailability = getDataAvailabilityOldFashionedWay();
			} else {
				m_dataAvailability = helper.getDataAvailability(getChannel(),
						getStore());
			}
		}
		return m_dataAvailability;
	}

	private String getFormattedTime(long time) {
		DateFormatter ts = DateFormats.getISO8601WithMillis();
		// Integer division drops sub-millisecond digits, e.g. 1500999999 ns becomes 1500 ms.
		return ts.format(time/NS_TO_MS);

	}
	
	/**
	 * If availability cannot be read, the stack trace is printed and an empty string is returned
	 * instead of a time.
	 */
	public String getFormattedStart() {
		long start = 0;
		try {
			start = getDataAvailability().getMinStart();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return getFormattedTime(start);
		
	}
	
	public long getStart() throws Exception {
		return getDataAvailability().getMinStart();
		
	}

	public long getEnd() throws Exception {
		return getDataAvailability().getMaxEnd();
		
	}

	/**
	 * Same failure handling as getFormattedStart, applied to the latest end.
	 */
	public String getFormattedEnd() {
		long end = 0;
		try {
			end = getDataAvailability().getMaxEnd();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return getFormattedTime(end);
	}

	public NmxField getChannel() {
		return m_channel;
	}
	
	public String getChannelString() {
		return getChannel().toString();
		
	}
	
	/**
	 * Fallback used when the helper yields no band id; it returns the store's available-times
	 * clone for a band matched by name.
	 */
	private LongRangeList getDataAvailabilityOldFashionedWay() throws Exception {
		BandId bandId = getBandIdFromChannel(getChannel());
		return getStore().getAvailableTimesClone(bandId);
	}
	
	/**
	 * Picks a band-id pattern by looking for the digits 1, 2 or 3 in the channel's text, tested in
	 * that order. It returns the first band the store reports for that pattern, and throws when no
	 * digit matches or the store returns no bands.
	 */
	private BandId getBandIdFromChannel(NmxField channel) throws Exception {
		Set list = null;
		BandId band = null;
		RetrievalStore store = getStore();
		// indexOf > 0 ignores a digit in the first character position, and a channel text
		// containing both 1 and 2 is matched to band series 1.
		if(channel.toString().indexOf("1") > 0) {
			list = store.getBandIds("*" + PredefinedTokens.BAND_TIME_SERIES_1 + "*");
		} else if(channel.toString().indexOf("2") > 0) {
			list = store.getBandIds("*" + PredefinedTokens.BAND_TIME_SERIES_2 + "*");
		} else if(channel.toString().indexOf("3") > 0) {
			list = store.getBandIds("*" + PredefinedTokens.BAND_TIME_SERIES_3 + "*");
		} else {
			throw new Exception("Unable to translate chan: " + channel.toString() +" to bandId.");
		}
		if(list != null && list.size() != 0) {
			// When several bands match, the set's iteration order decides which one is used.
			band = (BandId) list.iterator().next();
		} else {
			throw new Exception("Unable to translate chan: " + channel.toString() +" to bandId.");
		}
		
		return band;
	}
	

}
