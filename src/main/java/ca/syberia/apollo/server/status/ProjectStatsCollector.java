/*
 * Gathers per-channel retrieval statistics while walking a project status tree, then reports them
 * as percentages and gap counts, overall or grouped by store, instrument or channel. Visits must
 * arrive parent-first: each store or instrument visit sets a current id that later channel visits
 * copy into a StatsEntry, so a channel visited before any store or instrument records null for
 * those ids. visit(ProjectStatus) rejects a tree for another project. Each report filters the flat
 * entry list with a StatsEntryMatcher, sums the chosen nanosecond totals and divides them in
 * float, truncating the percentage to int.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectStatsCollector implements ProjectStatusVisitor
{
	private final NmxField m_projectId;

	/**
	 * visit(InstrumentStatus) does not reset this, so an instrument is tied to the last store
	 * visited before it.
	 */
	private String m_currentStoreId;
	private final Set<String> m_collectedStoreIds = new HashSet<String>();
	private InstrumentId m_currentInstrumentId;
	private final Set<InstrumentId> m_collectedInstrumentIds = new HashSet<InstrumentId>();
	private final Set<NmxField> m_collectedChannels = new HashSet<NmxField>();
	/**
	 * One entry per channel visit, so a channel visited twice adds to every sum twice.
	 */
	private final List<StatsEntry> m_collectedStats = new ArrayList<StatsEntry>();

	public ProjectStatsCollector(NmxField projectId)
	{
		m_projectId = projectId;
	}

	public void visit(ProjectStatus projectStatus)
	{
		// Stops the traversal with IllegalArgumentException when the visited project is not the
		// one this collector was built for.
		if (!m_projectId.equals(projectStatus.getProjectId()))
		{
			throw new IllegalArgumentException("Encountered a project with an unexpected identifier ("
					+ projectStatus.getProjectId() + ").  Expected project id " + m_projectId);
		}
	}

	public void visit(StoreStatus storeStatus)
	{
		m_currentStoreId = storeStatus.getStoreId();
		m_collectedStoreIds.add(m_currentStoreId);
	}

	public void visit(InstrumentStatus instrumentStatus)
	{
		m_currentInstrumentId = instrumentStatus.getInstrumentId();
		m_collectedInstrumentIds.add(m_currentInstrumentId);
	}

	public void visit(ChannelStatus channelStatus)
	{
		// Keeps the stats object the channel returns; sums are read from it only when a report
		// method runs.
		m_collectedStats.add(new StatsEntry(m_currentStoreId, m_currentInstrumentId, channelStatus.getChannel(),
						channelStatus.getRetrievalStats()));
		m_collectedChannels.add(channelStatus.getChannel());
	}

	public void visit(TimeRangeStatus timeRangeStatus)
	{
	}

	public int getOverallRequestedDataPercentComplete()
	{
		StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, null);
		// The all-null matcher takes every entry. For example, 3,000,000,000 retrieved of
		// 4,000,000,000 requested nanoseconds gives 0.75 * 100 = 75, and 2 of 3 gives 66.66,
		// truncated to 66. With zero requested, 0/0 is NaN and casts to 0, while a positive
		// numerator gives Infinity and casts to Integer.MAX_VALUE.
		return (int) ((float) getRetrievedNanos(matcher) / (float) getRequestedNanos(matcher) * 100);
	}

	public int getOverallAvailableDataPercentComplete()
	{
		StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, null);
		return (int) ((float) getRetrievedNanos(matcher) / (float) getAvailableNanos(matcher) * 100);
	}

	public Map<String, Integer> getPercentCompleteRequestedDataByStoreId()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		// Only stores seen during the traversal get a key, and each value sums every instrument
		// and channel in that store.
		for (String storeId : m_collectedStoreIds)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(storeId, null, null);
			long retrieved = getRetrievedNanos(matcher);
			long requested = getRequestedNanos(matcher);
			result.put(storeId, new Integer((int) ((float) retrieved / (float) requested * 100)));
		}
		return result;
	}

	public Map<String, Integer> getPercentCompleteAvailableDataByStoreId()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String storeId : m_collectedStoreIds)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(storeId, null, null);
			long retrieved = getRetrievedNanos(matcher);
			long available = getAvailableNanos(matcher);
			result.put(storeId, new Integer((int) ((float) retrieved / (float) available * 100)));
		}
		return result;
	}

	public Map<NmxField, Integer> getPercentCompleteRequestedDataByChannel()
	{
		Map<NmxField, Integer> result = new HashMap<NmxField, Integer>();
		// A channel field shared by several instruments or stores is totalled across all of them.
		for (NmxField channel : m_collectedChannels)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, channel);
			long retrieved = getRetrievedNanos(matcher);
			long requested = getRequestedNanos(matcher);
			result.put(channel, new Integer((int) ((float) retrieved / (float) requested * 100)));
		}
		return result;
	}

	public Map<NmxField, Integer> getPercentCompleteAvailableDataByChannel()
	{
		Map<NmxField, Integer> result = new HashMap<NmxField, Integer>();
		for (NmxField channel : m_collectedChannels)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, channel);
			long retrieved = getRetrievedNanos(matcher);
			long available = getAvailableNanos(matcher);
			result.put(channel, new Integer((int) ((float) retrieved / (float) available * 100)));
		}
		return result;
	}

	public Map<InstrumentId, Integer> getPercentCompleteRequestedDataByInstrumentId()
	{
		Map<InstrumentId, Integer> result = new HashMap<InstrumentId, Integer>();
		// Each instrument's value sums its channels across every store where that instrument id
		// appeared.
		for (InstrumentId instrumentId : m_collectedInstrumentIds)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, instrumentId, null);
			long retrieved = getRetrievedNanos(matcher);
			long requested = getRequestedNanos(matcher);
			result.put(instrumentId, new Integer((int) ((float) retrieved / (float) requested * 100)));
		}
		return result;
	}

	public Map<InstrumentId, Integer> getPercentCompleteAvailableDataByInstrumentId()
	{
		Map<InstrumentId, Integer> result = new HashMap<InstrumentId, Integer>();
		for (InstrumentId instrumentId : m_collectedInstrumentIds)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, instrumentId, null);
			long retrieved = getRetrievedNanos(matcher);
			long available = getAvailableNanos(matcher);
			result.put(instrumentId, new Integer((int) ((float) retrieved / (float) available * 100)));
		}
		return result;
	}

	public int getOverallPercentAvailableOfRequested()
	{
		StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, null);
		long requestedNanos = getRequestedNanos(matcher);
		long availableNanos = getAvailableNanos(matcher);
		// Divides available by requested time rather than retrieved time, giving available time as
		// a percentage of requested time.
		return (int) ((float) availableNanos / (float) requestedNanos * 100);
	}

	public Map<String, Integer> getOverallPercentAvailableOfRequestedByStoreId()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (String storeId : m_collectedStoreIds)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(storeId, null, null);
			long requestedNanos = getRequestedNanos(matcher);
			long availableNanos = getAvailableNanos(matcher);
			result.put(storeId, new Integer((int) ((float) availableNanos / (float) requestedNanos * 100)));
		}
		return result;
	}
	
	public Map<NmxField, Integer> getOverallPercentAvailableOfRequestedByChannel()
	{
		Map<NmxField, Integer> result = new HashMap<NmxField, Integer>();
		for (NmxField channel : m_collectedChannels)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, channel);
			long requestedNanos = getRequestedNanos(matcher);
			long availableNanos = getAvailableNanos(matcher);
			result.put(channel, new Integer((int) ((float) availableNanos / (float) requestedNanos * 100)));
		}
		return result;
	}
	
	public Map<NmxField, Integer> getNumDataAvailabilityGapsByChannel()
	{
		Map<NmxField, Integer> result = new HashMap<NmxField, Integer>();
		for (NmxField channel : m_collectedChannels)
		{
			StatsEntryMatcher matcher = new StatsEntryMatcher(null, null, channel);
			// Gap counts are summed as plain ints, with no percentage.
			result.put(channel, new Integer(getNumDataAvailabilityGaps(matcher)));
		}
		return result;
	}

	/**
	 * Sums in long. getRequestedNanos and getAvailableNanos do the same full scan, so each report
	 * costs one pass over all entries per key and measure.
	 */
	private long getRetrievedNanos(StatsEntryMatcher matcher)
	{
		long retrievedNanos = 0;
		for (StatsEntry entry : m_collectedStats)
		{
			if (matcher.matches(entry))
				retrievedNanos += entry.getChannelRetrievalStats().getRetrievedNanoseconds();
		}
		return retrievedNanos;
	}

	private long getRequestedNanos(StatsEntryMatcher matcher)
	{
		long requestedNanos = 0;
		for (StatsEntry entry : m_collectedStats)
		{
			if (matcher.matches(entry))
				requestedNanos += entry.getChannelRetrievalStats().getRequestedNanoseconds();
		}
		return requestedNanos;
	}

	private long getAvailableNanos(StatsEntryMatcher matcher)
	{
		long availableNanos = 0;
		for (StatsEntry entry : m_collectedStats)
		{
			if (matcher.matches(entry))
				availableNanos += entry.getChannelRetrievalStats().getAvailableNanoseconds();
		}
		return availableNanos;
	}

	private int getNumDataAvailabilityGaps(StatsEntryMatcher matcher)
	{
		int numGaps = 0;
		for (StatsEntry entry : m_collectedStats)
		{
			if (matcher.matches(entry))
				numGaps += entry.getChannelRetrievalStats().getNumDataAvailabilityGaps();
		}
		return numGaps;
	}

	/**
	 * A filter in which a null field matches anything: (storeId, null, null) accepts every entry
	 * of that store, and (null, null, null) accepts all entries.
	 */
	class StatsEntryMatcher
	{
		private final String m_storeId;
		private final InstrumentId m_instrumentId;
		private final NmxField m_channel;
		
		public StatsEntryMatcher(String storeId, InstrumentId instrumentId, NmxField channel)
		{
			m_storeId = storeId;
			m_instrumentId = instrumentId;
			m_channel = channel;
		}
		
		public boolean matches(StatsEntry entry)
		{
			// Calls equals on the matcher's non-null value, so an entry with a null store id fails
			// a non-null store filter without throwing.
			if (m_storeId != null && !m_storeId.equals(entry.getStoreId()))
				return false;
			if (m_instrumentId != null && !m_instrumentId.equals(entry.getInstrumentId()))
				return false;
			if (m_channel != null && !m_channel.equals(entry.getChannel()))
				return false;
			return true;
		}
	}
	
	/**
	 * Pairs the store and instrument ids current at one channel visit with that channel's field
	 * and stats object.
	 */
	class StatsEntry
	{
		private final String m_storeId;
		private final InstrumentId m_instrumentId;
		private final NmxField m_channel;
		private final ChannelRetrievalStats m_channelRetrievalStats;

		public StatsEntry(String storeId, InstrumentId instrumentId, NmxField channel,
				ChannelRetrievalStats channelRetrievalStats)
		{
			m_storeId = storeId;
			m_instrumentId = instrumentId;
			m_channel = channel;
			m_channelRetrievalStats = channelRetrievalStats;
		}

		public String getStoreId()
		{
			return m_storeId;
		}

		public InstrumentId getInstrumentId()
		{
			return m_instrumentId;
		}

		public NmxField getChannel()
		{
			return m_channel;
		}

		public ChannelRetrievalStats getChannelRetrievalStats()
		{
			return m_channelRetrievalStats;
		}
	}
}
