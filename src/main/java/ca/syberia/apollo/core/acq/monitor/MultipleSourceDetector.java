package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Observes incoming packets, tracking the sources each band arrives from. Each band-server source will
 * be considered to have timed out after {@link #BAND_SERVER_TIMEOUT_MS} millis.
 */
@ThreadSafe
public class MultipleSourceDetector implements AddressablePacketObserver
{
	/** How long a source is kept if no packets are seen from it */
	final static long BAND_SERVER_TIMEOUT_MS = Time.minutesToMillis(5);

	/** Sources seen for each band, one bean per band server */
	@GuardedBy("itself")
	private final Map<BandId, Map<BandServer, BandServerBean>> m_sourcesByBand
		= new HashMap<BandId, Map<BandServer, BandServerBean>>( );
	
	@Override
	public final void processPacket( AddressableNPPacket addressablePacket )
	{
		BandServer bandServer = addressablePacket.getBandServer();		
		NPPacket packet = addressablePacket.getPacket();		
		BandId bandId = packet.getBandId();

		// Locks the map itself, matching the @GuardedBy annotation. Any other code touching
		// m_sourcesByBand or its inner maps must use the same lock.
		synchronized (m_sourcesByBand) {
			// do we already have this band in the source list?
			if (!m_sourcesByBand.containsKey(bandId) ) {
				m_sourcesByBand.put(bandId, new HashMap<BandServer, BandServerBean>(2));
			}
			// now record or refresh the source for this band
			Map<BandServer, BandServerBean> map = m_sourcesByBand.get(bandId);
			if (!map.containsKey(bandServer)) {
				// A new bean is touched by its constructor, so only existing sources need an
				// explicit touch.
				map.put(bandServer, new BandServerBean(bandServer));
			}
			else {
				map.get(bandServer).touch();
			}
		}
	}

	public final void clear() {
		synchronized (m_sourcesByBand) {
			m_sourcesByBand.clear();
		}
	}

	/**
	 * Delivers a copy of the current sources seen for each band.
	 * <p>
	 * BandServers are rendered as Strings. This method will remove each BandServerBean that has expired.
	 * 
	 * @return Copy of the band to sources map.
	 */ 
	public final Map<BandId, Set<String>> getSourcesByBand( )
	{
		synchronized (m_sourcesByBand) {
			Map<BandId, Set<String>> map = new HashMap<BandId, Set<String>>( m_sourcesByBand.size() );
			// deep copy of source values
			Iterator<Map.Entry<BandId, Map<BandServer, BandServerBean>>> bandEntryItr = m_sourcesByBand.entrySet().iterator();
			while (bandEntryItr.hasNext()) {
				Map.Entry<BandId, Map<BandServer, BandServerBean>> bandEntry = bandEntryItr.next();
		
				Set<String> sources = new HashSet<String>();
				Iterator<BandServerBean> servers = bandEntry.getValue().values().iterator();
				while (servers.hasNext()) {
					BandServerBean bean = servers.next(); 
					// Expiry is lazy: stale sources are dropped only when this method runs, never
					// in processPacket, so the map can hold expired entries between calls.
					if (bean.isExpired()) {
						servers.remove();
					}
					else {
						// Sources are keyed by description text here. Two band servers with the
						// same toString collapse into one entry in the result.
						sources.add(bean.toString());
					}
				}
				// A band whose servers have all expired is removed entirely and is absent from the
				// result, rather than mapped to an empty set.
				if (bandEntry.getValue().isEmpty()) {
					bandEntryItr.remove(); // don't retain bands with only expired servers
				}
				else {
					map.put(bandEntry.getKey(), sources);
				}
			}
			return map;
		}
	}

	/** Wrapper class so we can keep track of when an entry was last added */
	private static class BandServerBean {
		private final String m_description;
		private long m_lastTouchMark;
		
		BandServerBean(BandServer bandServer) {
			// The description is taken once, when the source is first seen. Later touches do not
			// refresh it.
			m_description = bandServer.toString();
			touch();
		}

		/** Updates the "last seen" time for this source */
		void touch() {
			m_lastTouchMark = MonotonicTime.mark();
		}
		
		boolean isExpired() {
			// Strictly greater than: with the 5 minute timeout (300000 ms), a source last touched
			// exactly 300000 ms ago is still live, and at 300001 ms it has expired.
			return MonotonicTime.elapsedMillis(m_lastTouchMark) > BAND_SERVER_TIMEOUT_MS;
		}

		/** @return String value of band server description */
		@Override
		public String toString() {
			return m_description;
		}
	}
}
