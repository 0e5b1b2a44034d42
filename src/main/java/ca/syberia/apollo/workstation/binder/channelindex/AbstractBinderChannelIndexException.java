/*
 * Base for checked exceptions that report channels missing from a binder, plus a collector of
 * those misses. NotFounds groups NotFound records by key, and each record pairs a position with
 * the times, in nanoseconds, at which it was seen. A new sighting joins the first record for the
 * same key whose position lies within the given range; otherwise it starts a new record. The
 * collected misses render as one line per key, in sorted key order, through a cached message map.
 * Subclasses call appendFixUnknownsMessage to tell the user where to correct the unknown entries,
 * and the URL's protocol chooses the wording.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.geographic.Position;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveInclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractBinderChannelIndexException extends Exception{

	protected static final String FILE_BINDER_FIXME_MESSAGE = "To correct the SCNL names and other parameters in the file, open {0} "
			+ "and merge these entries with the entries in the binder file in the same directory. After merging the entries edit"
			+ " as necessary.";
	protected static final String WEB_BINDER_FIXME_MESSAGE = "Visit {0} to correct unknown entries and try again.";
	private final URL m_binderUnknown;

	protected AbstractBinderChannelIndexException(URL binderUnknown){
		m_binderUnknown = binderUnknown;
	}

	/**
	 * Appends nothing when the URL is null or its protocol starts with neither "file" nor "http".
	 * Because startsWith is used, "https" takes the web branch. For a file URL, the path is turned
	 * into an absolute local path before it fills the {0} slot.
	 */
	protected void appendFixUnknownsMessage(StringBuilder message) {
		if(m_binderUnknown != null){
			if(m_binderUnknown.getProtocol().startsWith("file")){
				message.append(MessageFormat.format(FILE_BINDER_FIXME_MESSAGE, new File(m_binderUnknown.getPath()).getAbsolutePath()));
			}else if(m_binderUnknown.getProtocol().startsWith("http")){
				message.append(MessageFormat.format(WEB_BINDER_FIXME_MESSAGE, m_binderUnknown.toString()));
			}
		}
	}

	protected static final class NotFounds {

		/**
		 * Each key maps to a list with one record per distinct area, since positions farther apart
		 * than the range each get their own entry.
		 */
		private final Map<String, List<NotFound>> m_notFounds = new HashMap<>();
		private Map<String, String> m_messageMapCache = null;

		Map<String, List<NotFound>> getMap() {
			return m_notFounds;
		}

		/**
		 * Counts keys, not records or sightings.
		 */
		public int size() {
			return m_notFounds.size();
		}

		/**
		 * Returns the first record, in insertion order, whose position lies within range of the
		 * given one. The range is compared with distanceToInKm, so it is in kilometres. Returns
		 * null when the key is unknown or no record is close enough.
		 */
		public NotFound getNotFound(String key, Position position, double range){
			if(!m_notFounds.containsKey(key)){
				return null;
			}
			for(NotFound notFound: m_notFounds.get(key)){
				if(notFound.getPosition().distanceToInKm(position) <= range){
					return notFound;
				}
			}
			return null;
		}

		/**
		 * Records one sighting as the zero-length range [whenNanos, whenNanos]. Example: two adds
		 * for the same key 0.5 km apart leave one record with two time entries when range is 1,
		 * but two records when range is 0.1.
		 */
		public synchronized void add(String key, Position position, long whenNanos, double range){
			NotFound existingNotFound = getNotFound(key, position, range);
			if(existingNotFound != null){
				existingNotFound.getTimesNanos().add(new InclusiveInclusiveTimeRange(whenNanos, whenNanos));
				return;
			}
			if(!m_notFounds.containsKey(key)){
				m_notFounds.put(key, new ArrayList<NotFound>());
			}
			m_notFounds.get(key).add(new NotFound(position, whenNanos));
		}

		public void add(String key, NPPacket packet, double range) {
			add(key, packet.getPosition(), packet.getTime(), range);
		}

		/**
		 * Follows the same merge rule as the single-time add, but adds each range of the list to a
		 * matching record; otherwise a new record is built from the whole list.
		 */
		public synchronized void add(String key, Position position, TimeRangeList timesNanos, double range) {
			NotFound existingNotFound = getNotFound(key, position, range);
			if(existingNotFound != null){
				for(TimeRange time: timesNanos){
					existingNotFound.getTimesNanos().add(time);
				}
				return;
			}
			if(!m_notFounds.containsKey(key)){
				m_notFounds.put(key, new ArrayList<NotFound>());
			}
			m_notFounds.get(key).add(new NotFound(position, timesNanos));
		}

		/**
		 * Builds one string per key in sorted key order, which the LinkedHashMap preserves. For
		 * each record it appends the position, a space and the overall span of its times. The put
		 * after each record overwrites the previous value, so the final value lists every record,
		 * e.g. "P1 R1 P2 R2", with no trailing space.
		 */
		private Map<String, String> constructMessageMap() {
			Map<String, String> result = new LinkedHashMap<>();
			List<String> keys = new ArrayList<>(m_notFounds.keySet());
			Collections.sort(keys);
			for(String key: keys){
				StringBuilder builder = new StringBuilder();
				for(NotFound notFound: m_notFounds.get(key)){
					Position position = notFound.getPosition();
					builder.append(position);
					builder.append(" ");
					builder.append(notFound.getTimesNanos().getOverallLongRange());
					result.put(key, builder.toString());
					builder.append(" ");
				}
			}

			return result;
		}

		protected synchronized void clearMessageMapCache(){
			m_messageMapCache = null;
		}

		/**
		 * Built on first use and reused until clearMessageMapCache resets it.
		 */
		synchronized Map<String, String> getMessageMap() {
			if(m_messageMapCache == null){
				m_messageMapCache = constructMessageMap();
			}
			return m_messageMapCache;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			Map<String, String> messageMap = getMessageMap();
			for(Map.Entry<String, String> entry: messageMap.entrySet()){
				String key = entry.getKey();
				String message = entry.getValue();
				builder.append(key);
				builder.append(" ");
				builder.append(message);
				builder.append("\n");
			}
			return builder.toString();
		}
	}

	protected static final class NotFound {
		private final Position m_position;
		private final TimeRangeList m_timesNanos;

		/**
		 * Starts the time list with a single instant.
		 */
		public NotFound(Position position, long time){
			m_position = position;
			m_timesNanos = new TimeRangeList();
			m_timesNanos.add(new InclusiveInclusiveTimeRange(time, time));
		}

		public NotFound(Position position, TimeRangeList times){
			m_position = position;
			m_timesNanos = new TimeRangeList((LongRangeList) times);
		}

		public Position getPosition() {
			return m_position;
		}

		public TimeRangeList getTimesNanos() {
			return m_timesNanos;
		}
	}
}
