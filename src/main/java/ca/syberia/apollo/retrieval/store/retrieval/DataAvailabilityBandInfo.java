/*
 * Describes one band's data availability for display. Subclasses supply the availability as a list
 * of time ranges, and the base class derives the start from its minimum start and the end from its
 * maximum end. Times are divided down to milliseconds and formatted as ISO 8601 with milliseconds,
 * and instances sort by band id. setBand must be called first, since the band getters and
 * compareTo dereference the stored id.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAvailabilityBandInfo implements Comparable<DataAvailabilityBandInfo> {

	private BandId m_bandId;
	
	/**
	 * Divisor that turns the nanosecond times given to getFormattedTime into milliseconds.
	 */
	private static final long NS_TO_MS = 1000000L;
	
	public void setBand(BandId channel) {
		m_bandId = channel;
	}
	
	/**
	 * Wraps the single band in a new one-element list, for callers that expect a list of channels.
	 */
	public List<BandId> getChannelList() {
		List<BandId> list = new ArrayList<BandId>();
		list.add(getBandId());
		return list;
	}


	public BandId getBandId() {
		return m_bandId;
	}

	public String getFormattedTime(long time) {
		DateFormatter formatter = DateFormats.getISO8601WithMillis();
		// Integer division truncates, e.g. 1,234,567,899 ns becomes 1234 ms, so the
		// sub-millisecond part is dropped.
		return formatter.format(time / NS_TO_MS);
	}
	
	public String getFormattedStart() {
		long start = 0;
		// A failure is logged and an empty string is returned instead of being thrown, so page
		// rendering goes on.
		try {
			start = getDataAvailability().getMinStart();
		} catch (Exception e) {
			Log.error(this, 1, "Error parsing start", e);
			return "";
		}
		return getFormattedTime(start);
	}

	/**
	 * Same as getFormattedStart: any failure is logged and yields "".
	 */
	public String getFormattedEnd() {
		long end = 0;
		try {
			end = getDataAvailability().getMaxEnd();
		} catch (Exception e) {
			Log.error(this, 2, "Error parsing end", e);
			return "";
		}
		return getFormattedTime(end);
	}

	/**
	 * Unlike the formatted getters, this propagates failures, and each call asks the subclass for
	 * the availability again.
	 */
	public long getEnd() throws Exception {
		return getDataAvailability().getMaxEnd();
	}

	public String getChannelString() {
		return getBandId().toString();
	}
	
	public NmxField getChannel() {
		return getBandId().toField();
	}

	public long getStart() throws Exception {
		return getDataAvailability().getMinStart();
	}

	/**
	 * Returns the range of this availability (the actual times of data)
	 * 
	 * @return the availability.
	 * @throws StoreException
	 * @throws TooManyGapsInStoreException
	 */
	abstract public LongRangeList<TimeRange> getDataAvailability () 
		throws StoreException, TooManyGapsInStoreException;

	/**
	 * Orders by band id only; a null band id on either side throws NullPointerException.
	 */
	public int compareTo(DataAvailabilityBandInfo channel) {
		return getBandId().compareTo(channel.getBandId());
	}
	
}
