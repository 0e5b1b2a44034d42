package ca.syberia.servlet.waveform;

import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Responsible for creating and storing DataStatistics
 */
public class DataStatisticsManager {

	/**
	 * Returns the singleton instance of <code>DataStatisticsManager</code>.
	 */
	public static synchronized DataStatisticsManager instance() {
		// Lazily creates the single instance. The method is synchronized so that concurrent first
		// calls cannot create two.
		if (m_instance == null) {
			m_instance = new DataStatisticsManager();
		}
		return m_instance;
	}

	private DataStatisticsManager() {
		m_statsCache = new ArrayList();
	}

	/**
	 * Returns a <code>DataStatistics</code> for the given bandName and timeWindow.
	 * A new <code>DataStatistics</code> object is constructed if the appropriate one doesn't
	 * exist already.
	 */
	public synchronized DataStatistics get(String channel, int timeWindow) {
		// Statistics are keyed by channel name and time window together, so the same channel with
		// another window gets its own object.
		DataStatistics stats = null;
		Iterator it = m_statsCache.iterator();
		while (it.hasNext()) {
			stats = (DataStatistics)it.next();
			if (stats.getChannelName().equals(channel) && stats.getTimeWindow() == timeWindow) {
				return stats;
			}
		}
		// The oldest entry is evicted only when more than 10 are held, so the cache can reach 11
		// after the add.
		if (m_statsCache.size() > MAX_CACHE_SIZE) {
			m_statsCache.remove(0);
		}
		stats = new DataStatistics(channel, timeWindow);
		m_statsCache.add(stats);
		return stats;
	}

	/**
	 * Updates the <code>DataStatistics</code> for the channel named by channelName and the timeWindow
	 * with any data in the Store that is newer than the data it already holds.
	 */
	public void updateFromTimeSeries(String channelName, final int timeWindow) {
		final BandId bandId = new BandId(channelName);

		// gets existing stats object or makes new one
		final DataStatistics stats = get(channelName, timeWindow);

		// the most recent segment in the store
		final long newest = NPStore.instance().getMostRecentTime(bandId);

		// if the DataStatistics object has less data than the Store
		if (stats.getTime() < newest) {

			// construct the NPPacketHandler that will be used for processing the Store data
			NPPacketHandler handler = new NPPacketHandler() {
				protected void processPacket(NPPacket packet) {
					if (packet.getPayloads() != null) {
						Iterator itPayload = packet.getPayloads().iterator();
						while (itPayload.hasNext()) {
							Payload payload = (Payload)itPayload.next();
							if (payload instanceof TimeSeriesPayload) {
								TimeSeriesPayload timeSeriesPayload = (TimeSeriesPayload)payload;
                                // add ignores payloads that end at or before the time already
                                // held, so the overlap at the start of the range is not counted
                                // twice.
                                stats.add(timeSeriesPayload.getEndTime(), timeSeriesPayload.getSampleRate(), timeSeriesPayload.getSamples());
		                    }
						}
					}
				}
			};
			handler.addBandId(bandId);

			// range of time for which to retrieve data
			// starts at the later of the oldest cached Store data and the data already held
			long oldest = NPStore.instance().getOldestCachedTime(bandId);
			long last = stats.getTime();
			// Starts at the later of the oldest cached store time and the last time already held,
			// and ends at the newest store time.
			TimeRange range = new InclusiveExclusiveTimeRange(((oldest>last) ? oldest : last), newest);

			try {
				NPStore.instance().getUsingTime(handler, range);
			} catch (Exception e) {
				Log.warning(this, 5, "Error while processing packet", e);
			}
		}
	}
    
	private ArrayList m_statsCache;
	private static DataStatisticsManager m_instance;

	private static final int MAX_CACHE_SIZE = 10;
}
