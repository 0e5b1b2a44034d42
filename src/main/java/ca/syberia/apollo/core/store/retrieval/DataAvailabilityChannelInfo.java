/*
 * Base for channel entries whose data availability comes from a subclass. It formats the earliest
 * start and latest end of that availability as ISO 8601 text with milliseconds, and orders entries
 * by channel text. Each accessor calls getDataAvailability again, so any caching is left to the
 * subclass.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.NmxField;
import ca.syberia.range.LongRangeList;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAvailabilityChannelInfo implements Comparable {
	protected LongRangeList m_dataAvailability;
	private NmxField m_channel;

	private static final long NS_TO_MS = 1000 * 1000;

	public void setChannel(NmxField channel) {
		m_channel = channel;
	}

	/**
	 * Builds a new one-element list on every call.
	 */
	public List getChannelList() {
		List list = new ArrayList();
		list.add(getChannel());
		return list;
	}

	public NmxField getChannel() {
		return m_channel;
	}

	public abstract LongRangeList getDataAvailability()
			throws Exception;

	public String getFormattedTime(long time) {
		DateFormatter ts = DateFormats.getISO8601WithMillis();
		// Times are nanoseconds; e.g. 3000000000 ns becomes 3000 ms before formatting.
		return ts.format(time / NS_TO_MS);

	}

	/**
	 * On failure the stack trace is printed and an empty string is returned instead of a time.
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

	public long getEnd() throws Exception {
		return getDataAvailability().getMaxEnd();
	}

	public String getChannelString() {
		return getChannel().toString();

	}

	/**
	 * Casts the argument, so anything other than another DataAvailabilityChannelInfo throws
	 * ClassCastException. Order is plain string order of the channel text, so "chan10" sorts
	 * before "chan2".
	 */
	public int compareTo(final Object o) {
		final DataAvailabilityChannelInfo channel = (DataAvailabilityChannelInfo) o;
		return getChannelString().compareTo(channel.getChannelString());
	}

	public long getStart() throws Exception {
		return getDataAvailability().getMinStart();
	}
}
