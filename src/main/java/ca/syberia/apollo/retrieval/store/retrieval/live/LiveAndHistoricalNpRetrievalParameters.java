/*
 * Holds the options for one packet stream request: a start time or the live-only marker, a filter,
 * channel and instrument id lists, a channel category, short-term-complete settings and an
 * in-order flag. The constructors turn null id lists into empty lists. buildStartTime maps a null
 * or -1 start time to the shared LIVE_PACKETS_ONLY instance, so isHistoricalPackets can test by
 * reference. getServletPathWithQuery turns the options into a request path with query parameters,
 * and toString gives a readable summary for log lines.
 */
package ca.syberia.apollo.retrieval.store.retrieval.live;

import ca.syberia.apollo.core.acq.shortTermComplete.DisabledShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.DateFormats;
import ca.syberia.util.collections.MultiValueMap;
import ca.syberia.web.HtmlUtilities;

import java.util.Collection;
import java.util.Collections;

public class LiveAndHistoricalNpRetrievalParameters
{
	public enum ChannelCategory { ALL, JUST_TIMESERIES, JUST_SOH }

	/**
	 * Shared live-only marker; isHistoricalPackets compares by identity, so a caller-supplied
	 * TimeNanos whose get() returns -1 still counts as historical.
	 */
	private static final TimeNanos LIVE_PACKETS_ONLY = new TimeNanosImpl(-1);

	private final TimeNanos m_startTimeNanos;
	private final String m_filter;
	private final ChannelCategory m_category;
	private final Collection<String> m_channelIds;
	private final Collection<InstrumentId> m_instrumentIds;
	private final ShortTermCompleteConfiguration m_shortTermComplete;
	private final boolean m_attemptInOrder;

	/**
	 * Main constructor; null id collections become empty lists so later code can call isEmpty and
	 * contains without null checks, while category and shortTermComplete must be non-null because
	 * getServletPathWithQuery dereferences both.
	 */
	public LiveAndHistoricalNpRetrievalParameters(
			TimeNanos startTimeNanos, String filter,
			Collection<String> channelIds,
			Collection<InstrumentId> instrumentIds,
			ChannelCategory category, ShortTermCompleteConfiguration shortTermComplete, boolean inOrder)
	{
		m_startTimeNanos = startTimeNanos;
		m_filter = filter;
		m_channelIds = channelIds == null ? Collections.<String>emptyList() : channelIds;
		m_instrumentIds = instrumentIds == null ? Collections.<InstrumentId>emptyList() : instrumentIds;
		m_category = category;
		m_shortTermComplete = shortTermComplete;
		m_attemptInOrder = inOrder;
	}

	public LiveAndHistoricalNpRetrievalParameters(
			Long startTimeNanos, String filter,
			Collection<String> channelIds,
			Collection<InstrumentId> instrumentIds,
			ChannelCategory channels, ShortTermCompleteConfiguration shortTermComplete, boolean attemptInOrder)
	{
		// A null or -1 start time selects live packets only; any other value becomes a historical
		// start time.
		this(buildStartTime(startTimeNanos), filter, channelIds, instrumentIds, channels, shortTermComplete, attemptInOrder);
	}

	public LiveAndHistoricalNpRetrievalParameters(
			long startTimeNanos, String filter, ChannelCategory category, ShortTermCompleteConfiguration shortTermComplete, boolean attemptInOrder)
	{
		// startTimeNanos == -1 (i.e. LIVE_PACKETS_ONLY) represents 'send me live packets only'
		this(buildStartTime(startTimeNanos), filter, null, null, category, shortTermComplete, attemptInOrder);
	}

	public LiveAndHistoricalNpRetrievalParameters(
			TimeNanos start, String filter, ChannelCategory category)
	{
		// Convenience form with no channel or instrument ids, short-term complete disabled and no
		// in-order attempt.
		this(start, filter, null, null, category, DisabledShortTermCompleteConfiguration.INSTANCE, false);
	}

	private static TimeNanos buildStartTime(final Long startTimeNanos)
	{
		// For example null or -1 yields LIVE_PACKETS_ONLY, while 5000 yields a new TimeNanosImpl
		// holding 5000.
		return startTimeNanos == null || startTimeNanos.longValue() == LIVE_PACKETS_ONLY.get() ?
				LIVE_PACKETS_ONLY :
				new TimeNanosImpl(startTimeNanos);
	}

	public String getServletPathWithQuery()
	{
		// For a historical start of 1000, filter "X" and JUST_SOH, the map gets
		// startTimeNanos=1000, filter=X and allOf=soh; the multi-value map lets channelId and
		// instrumentId repeat once per listed id.
		StringBuilder builder = new StringBuilder("/retrieval/np/live/http/");

		MultiValueMap<String,String> params = new MultiValueMap<String,String>();

		if (isHistoricalPackets())
			params.put("startTimeNanos", Long.toString(getStartTimeNanos()));

		if (m_filter != null)
			params.put("filter", m_filter);

		if (m_attemptInOrder)
			params.put("attemptInOrder", Boolean.TRUE.toString());

		if (m_shortTermComplete.isShortTermCompleteEnabled())
			params.put("shortTermComplete", Integer.toString(m_shortTermComplete.getShortTermCompleteThresholdSeconds()));

		// ALL adds no allOf parameter, so an absent allOf means every channel kind.
		switch (m_category)
		{
		case JUST_TIMESERIES: params.put("allOf", "timeseries"); break;
		case JUST_SOH: params.put("allOf", "soh"); break;
		default: break;
		}

		if (m_channelIds != null && !m_channelIds.isEmpty())
			for(String channelId : m_channelIds)
				params.put("channelId", channelId);

		if (m_instrumentIds != null && !m_instrumentIds.isEmpty())
			for(InstrumentId instrumentId : m_instrumentIds)
				params.put("instrumentId", instrumentId.toString());

		HtmlUtilities.appendQueryString(builder, params);

		return builder.toString();
	}

	public Collection<String> getChannelIds()
	{
		return m_channelIds;
	}

	public Collection<InstrumentId> getInstrumentIds()
	{
		return m_instrumentIds;
	}

	public String getFilter()
	{
		return m_filter;
	}

	public ChannelCategory getCategory()
	{
		return m_category;
	}

	public ShortTermCompleteConfiguration getShortTermComplete()
	{
		return m_shortTermComplete;
	}

	public boolean isAttemptInOrder()
	{
		return m_attemptInOrder;
	}

	public boolean isHistoricalPackets()
	{
		return m_startTimeNanos != LIVE_PACKETS_ONLY;
	}

	/**
	 * Returns -1 when the stream is live only.
	 */
	public long getStartTimeNanos()
	{
		return m_startTimeNanos.get();
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();

		if (isHistoricalPackets())
		{
			buffer.append("Starting at: ");
			buffer.append(DateFormats.getISO8601NoZone().formatNanos(getStartTimeNanos()));
			buffer.append(" ");
		}

		// With no instrument ids only the filter is shown; channel ids and the category appear
		// only beside instrument ids.
		if (m_instrumentIds.isEmpty())
		{
			if (m_filter != null)
				buffer.append(m_filter);
		}
		else
		{
			for(InstrumentId id : m_instrumentIds)
			{
				buffer.append(id);
				buffer.append(",");
			}

			// Swaps the trailing comma for a colon, so ids A and B with JUST_SOH read "A,B:all
			// soh".
			buffer.replace(buffer.length() - 1, buffer.length(), ":");

			switch (m_category)
			{
			case JUST_TIMESERIES: buffer.append("all timeseries"); break;
			case JUST_SOH: buffer.append("all soh"); break;
			case ALL: buffer.append("all channels"); break;
			default: break;
			}
		}

		return buffer.toString();
	}

	public static interface TimeNanos
	{
		long get();
	}

	/**
	 * Plain holder for a nanosecond time; being private, only buildStartTime and the live-only
	 * marker create it.
	 */
	private static class TimeNanosImpl implements TimeNanos
	{
		private final long m_timeNanos;

		TimeNanosImpl(final long timeNanos)
		{
			m_timeNanos = timeNanos;
		}

		@Override
		public long get()
		{
			return m_timeNanos;
		}
	}
}
