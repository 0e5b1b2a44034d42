/*
 * Formats each log packet as one text line, "date time severity thread source(error) message", and
 * writes it to an output stream. processPacket first clears the per-entry text. loadFromTriples
 * then fills the five slots in m_text from the packet's triples, and writeEntry builds the line,
 * with getTimeString supplying the GMT timestamp. The subject fields for class, message, error,
 * severity and thread come from instrument metadata and stay in m_resource until init or
 * startNextBand clears them. Timestamp state carries over between packets so that a nearby time
 * can reuse the previous date text, and finish flushes the writer so buffered text reaches the
 * stream.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

public class LogStreamer extends RetrievalStreamer {
	/**
	 * Initial capacity of the line buffer; a longer line grows it.
	 */
	private static final int DEFAULT_LOG_LENGTH = 80;
	private static final int ISO8661_DATE_LENGTH = 24;
	/**
	 * Thread names are padded with spaces up to this width or cut to it; the padding is taken from
	 * the 20 spaces in STD_DELIM_CHARS, so this width must not exceed 20.
	 */
	private static int THREAD_NAME_FIELD_WIDTH = 15;
	/**
	 * Sources shorter than this width are padded with dots from DOT_DELIM_CHARS, which holds 20,
	 * so this width must not exceed that.
	 */
	private static int SOURCE_FIELD_WIDTH = 20;

	private static final String CLOSE_BRACKET_DELIM = ") ";
	private static final String OPEN_BRACKET_DELIM = "(";
	private static final String STD_DELIM = " ";
	private static final String CR_DELIM = "\r\n";
	private static final char[] DOT_DELIM_CHARS = 
		"....................".toCharArray();
	private static final char[] STD_DELIM_CHARS = 
		"                    ".toCharArray();

	/**
	 * Ten characters long, so writeThreadName adds five spaces to reach the 15-character width.
	 */
	private static final String NO_THREAD_NAME = "NoThread  ";
	/**
	 * Already 20 characters, exactly SOURCE_FIELD_WIDTH, so no dots are added after it.
	 */
	private static final String NO_SOURCE = "NoSource............";
	private static final int NUM_FIELDS = 5;
	/**
	 * Slot indexes shared by m_text, m_resource and m_type, which all use this order.
	 */
	private static final int FIELD_CLASS = 0;
	private static final int FIELD_MESSAGE = 1;
	private static final int FIELD_ERROR = 2;
	private static final int FIELD_SEVERITY = 3;
	private static final int FIELD_THREAD = 4;

	// For the time stuff
	private static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
	private static final int MILLIS_PER_SECOND = 1000; 
	private static final int SECS_PER_MIN = 60;
	private static final int MINS_PER_HOUR = 60;
	private static final int MILLIS_PER_MIN = SECS_PER_MIN * MILLIS_PER_SECOND; 
	/**
	 * Metadata type for each slot, in FIELD_* order; a subject whose metadata type equals
	 * m_type[i] becomes the resource for slot i.
	 */
	private final NmxField[] m_type  = {
			PredefinedTokens.NMX_TYPE_LOG_CLASSNAME,
			PredefinedTokens.NMX_TYPE_LOG_MESSAGE,
			PredefinedTokens.NMX_TYPE_LOG_NUMBER,
			PredefinedTokens.NMX_TYPE_LOG_SEVERITY,
			PredefinedTokens.NMX_TYPE_LOG_THREAD 
	};

	/**
	 * Table for converting severity URIs to the text values written out to
	 * the file.
	 */
	private static HashMap SEVERITY_VALUE_URIS = new HashMap();
	static {
		// A severity missing from this table maps to null, which leaves the severity column empty.
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG,   "D");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, "V");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_INFO,    "I");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_WARNING, "W");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_ERROR,   "E");
		SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_FATAL,   "F");
	}
	/**
	 * Fixed to GMT, so timestamps print in GMT whatever the default time zone is.
	 */
	private final Calendar m_calendar = 
		Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	/**
	 * Time-of-day parts of the last printed timestamp; the reuse path in getTimeString adds
	 * elapsed time to them and carries upward.
	 */
	private int m_hour;
	private int m_minute;
	private int m_second;
	private int m_millis;
	/**
	 * Time of the last packet formatted by either path; the reuse path measures elapsed
	 * milliseconds from it.
	 */
	private long m_lastTime;
	/**
	 * Text of the last timestamp; the reuse path copies it and rewrites only its changed tail.
	 */
	private final StringBuffer m_dateBuffer = new StringBuffer(ISO8661_DATE_LENGTH);
	/**
	 * Milliseconds from m_lastFullTime to 23:59:59.999 of that GMT day; a later time within this
	 * span keeps the same date text.
	 */
	private int m_diffTilEndOfDay;
	/**
	 * Time of the last packet formatted from scratch through the calendar.
	 */
	private long m_lastFullTime;
	/**
	 * Text for each slot of the current packet; a slot stays null when the packet has no triple
	 * for it.
	 */
	private final String[] m_text = new String[NUM_FIELDS];
	private final NmxField[] m_resource = new NmxField[NUM_FIELDS];
	/**
	 * Packet time in milliseconds, read by getTimeString.
	 */
	private long m_time;
	private OutputStreamWriter m_writer;

	public LogStreamer() {}

	public LogStreamer(OutputStream stream) {
		setOutputStream(stream);
	}

	/**
	 * A new band may use different subject fields, so the resources are cleared and the next
	 * packet looks them up again.
	 */
	public void startNextBand(BandId bandId) {
		super.startNextBand(bandId);
		resetFields();
		resetResources();
	}

	/**
	 * An OutputStreamWriter built without a charset encodes with the platform default.
	 */
	public void setOutputStream(OutputStream out) {
		super.setOutputStream(out);
		m_writer = new OutputStreamWriter(getOutputStream());
	}

	public void init() {
		super.init();
		resetResources();
		resetFields();
	}

	/**
	 * Write the text lines for the log packet.
	 */
	public synchronized void processPacket(NPPacket packet) {
		// Synchronized because the slot arrays, time fields and date buffer belong to the streamer
		// and are rewritten on every packet. Slots are cleared first so that a field missing from
		// this packet prints empty instead of the previous packet's value.
		resetFields();
		loadFromTriples(packet);
		writeEntry(packet);
		super.processPacket(packet);
	}

	private void resetResources() {
		for (int i = 0; i < NUM_FIELDS; i++) {
			m_resource[i] = null;
		}
	}

	private void resetFields() {
		for (int i = 0; i < NUM_FIELDS; i++) {
			m_text[i] = null;
		}
	}

	/**
	 * True when no slot received text, which is also the result after a failed triple read;
	 * writeEntry then writes nothing for the packet.
	 */
	private boolean isNoneSet() {
		for (int i = 0; i < NUM_FIELDS; i++) {
			if (m_text[i] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Find out what resource IDs are being used for class name, log message,
	 * error code, severity code and thread name. Uses meta data to do this.
	 * @param triples the triples for the packet
	 */
	private void setResources(Collection triples, NPPacket packet) {
		Metadata meta = 
			ApolloServiceLocator.getServiceLocator().getMetadata().
			getInstrumentMetadata(packet.getBandId().getDataSource());
		Iterator it = triples.iterator();
		while (it.hasNext()) {
			Triple triple = (Triple) it.next();
			NmxField resource = triple.getSubjectField();
			// A subject with no metadata type is logged and skipped.
			NmxField type = meta.getType(resource);
			if (type == null) {
				Log.warning(this, 1,
				           "Meta data not available for resource: " + 
				           resource.toString());
			} else {
				// If several subjects share a type, the last one iterated keeps the slot.
				for (int i = 0 ; i < NUM_FIELDS ; i++) {
					if (type.equals(m_type[i])) {
						m_resource[i] = resource;
					}
				}
			}
		}
	}

	/**
	 * Extract text strings from triples in the packet.
	 * @param packet the packet responsible for the log entry.
	 */
	private void loadFromTriples(NPPacket packet) {
		// Packet time is divided by 1,000,000, so it is taken as nanoseconds; for example,
		// 1,500,000,000 becomes 1500 ms.
		m_time = packet.getTime() / 1000000; // Convert time to millisecs
		Collection triples;
		try {
			triples = packet.getTriples().getTriples();
		}
		catch (NPException e) {
			// Every slot is left null, so writeEntry skips this packet.
			resetFields();
			Log.warning(this, 23, "Could not get triples from packet", e);
			return;
		}
		// The lookup runs while no message resource is known; once one is found, it is reused for
		// later packets until init or startNextBand clears it.
		if (m_resource[FIELD_MESSAGE] == null) {
			setResources(triples, packet);
		}
		// start rotates the search so that triples arriving in slot order match on the first
		// comparison. For class, message, error, severity and thread in turn, start is 0, 1, 2, 3
		// and 4, and j is the wanted slot at i = 0. A match advances start and ends the inner
		// loop, so one triple fills at most one slot.
		int start = 0; // Starting index in field array
		Iterator it = triples.iterator();
		while (it.hasNext()) {
			Triple triple = (Triple) it.next();
			NmxField subject = triple.getSubjectField();
			for (int i = 0 ; i < NUM_FIELDS ; i++) {
				int j = (i + start) % NUM_FIELDS; // Where in array to store field
				if (subject.equals(m_resource[j])) {
					// Severity objects are turned into a one-letter code through
					// SEVERITY_VALUE_URIS; other slots take the triple's object text.
					if (j == FIELD_SEVERITY) {
						m_text[j] = 
							(String) SEVERITY_VALUE_URIS.get(triple.getObjectField());
					} else {
						m_text[j] = triple.getObject();
					}
					start++;
					break;
				}
			}
		}
	}

	/**
	 * Write out the values gotten from the triples in this format:
	 * yyyy-mm-dd HH:MM:SS.mmm V thread                 source...............(errcod) message
	 */
	private void writeEntry(NPPacket pkt) {
		try {
			// Without a writer the request is marked done; an IOException below ends it the same
			// way.
			if (m_writer == null) {
				Log.warning(this, 2,"Problem writing output: no OutputStream");
				setDone(true);
			} else if (isNoneSet()) {
				Log.debug(this, 3, "Problem writing output: no apparent log " +
				            "data in pkt: " + pkt.toString());
			} else {
				// getTimeString must be the first append, because its reuse path trims this buffer
				// and copies it back into m_dateBuffer on the basis that it holds only the
				// timestamp.
				StringBuffer buffer = new StringBuffer(DEFAULT_LOG_LENGTH);
				getTimeString(buffer);
				buffer.append(STD_DELIM);
				// A null severity, error or message leaves only the delimiters around its place.
				if (m_text[FIELD_SEVERITY] != null) {
					buffer.append(m_text[FIELD_SEVERITY]);
				}
				buffer.append(STD_DELIM);
				writeThreadName(buffer);
				buffer.append(STD_DELIM);
				writeSource(buffer);
				buffer.append(OPEN_BRACKET_DELIM);
				if (m_text[FIELD_ERROR] != null) {
					buffer.append(m_text[FIELD_ERROR]);
				}
				buffer.append(CLOSE_BRACKET_DELIM);
				if (m_text[FIELD_MESSAGE] != null) {
					buffer.append(m_text[FIELD_MESSAGE]);
				}
				// Each line ends with CR LF.
				buffer.append(CR_DELIM);
				m_writer.write(buffer.toString());
			}
		} catch (IOException e) {
			Log.error(this, 4, "Request terminated");
			setDone(true);
		}
	}

	/**
	 * Get the date and time of the packet. Try to reuse values for date, hour
	 * and minutes as much as possible.
	 * @param buffer the string buffer the date and time are appended to.
	 */
	private void getTimeString(StringBuffer buffer) {
		// The full path runs when time goes backwards or passes the end of the day of the last
		// full format. On the first packet m_lastFullTime and m_diffTilEndOfDay are 0, so any
		// positive time takes this path.
		long diff = m_time - m_lastFullTime;
		if (diff < 0 || diff > m_diffTilEndOfDay) { // Don't bother reusing
			// Builds "yyyy-MM-dd HH:mm:ss.SSS" with zero padding; for example, 7 ms prints as
			// "007".
			m_calendar.setTimeInMillis(m_time);
			int year = m_calendar.get(Calendar.YEAR);
			int month = m_calendar.get(Calendar.MONTH) + 1;
			int day = m_calendar.get(Calendar.DATE);
			m_hour = m_calendar.get(Calendar.HOUR_OF_DAY);
			m_minute = m_calendar.get(Calendar.MINUTE);
			m_second = m_calendar.get(Calendar.SECOND);
			m_millis = (int) ( m_time % MILLIS_PER_SECOND);
			m_dateBuffer.setLength(0);
			m_dateBuffer.append(year);
			m_dateBuffer.append("-");
			if (month <10) {
				m_dateBuffer.append("0");
			}
			m_dateBuffer.append(month);
			m_dateBuffer.append("-");
			if (day <10) {
				m_dateBuffer.append("0");
			}
			m_dateBuffer.append(day);
			m_dateBuffer.append(" ");
			if (m_hour < 10) {
				m_dateBuffer.append("0");
			}
			m_dateBuffer.append(m_hour);
			m_dateBuffer.append(":");
			if (m_minute < 10) {
				m_dateBuffer.append("0");
			}
			m_dateBuffer.append(m_minute);
			m_dateBuffer.append(":");
			if (m_second < 10) {
				m_dateBuffer.append("0");
			}
			m_dateBuffer.append(m_second);
			m_dateBuffer.append(".");
			if (m_millis < 100) {
				m_dateBuffer.append("0");
				if (m_millis < 10) {
					m_dateBuffer.append("0");
				}
			}
			m_dateBuffer.append(m_millis);
			m_lastTime = m_time;
			m_lastFullTime = m_time;
			buffer.append(m_dateBuffer);
			// Example: 10:00:00.000 gives 13 h + 59 min + 59 s + 999 ms = 50,399,999 ms, the span
			// up to 23:59:59.999.
			m_diffTilEndOfDay = 
				(24 - m_hour - 1) * MILLIS_PER_HOUR + 
				(MINS_PER_HOUR - m_minute - 1) * MILLIS_PER_MIN +
				(SECS_PER_MIN - m_second - 1) * MILLIS_PER_SECOND + 
				(MILLIS_PER_SECOND - 1) - m_millis;
		} else { // Reuse ISO8601 date as much as possible
			// The check above keeps the time on the same GMT day as the last full format, so the
			// date prefix stays valid. Elapsed time is added to the stored millis and carried up
			// through seconds, minutes and hours, and only the changed tail is rewritten.
			buffer.append(m_dateBuffer);
			// Just set the right millisecond value.
			diff = m_time - m_lastTime;
			m_lastTime = m_time;
			// Example: the last time was 10:00:00.250 and this packet is 300 ms later, so 300 +
			// 250 = 550, with no second carried.
			diff += m_millis;
			m_millis = (int) ( diff % MILLIS_PER_SECOND);
			diff = diff / MILLIS_PER_SECOND;
			if (diff == 0) { // Just display different millisec.
				// Drops the three millisecond digits before writing the new ones.
				buffer.setLength(buffer.length() - 3);
				if (m_millis < 100) {
					buffer.append("0");
					if (m_millis < 10) {
						buffer.append("0");
					}
				}
				buffer.append(m_millis);
				// m_dateBuffer takes the new text so that the next reuse starts from it.
				m_dateBuffer.replace(0, m_dateBuffer.length(), buffer.toString());
				return;
			} else { // Good enough - set the right sec, millis.
				// Example: 900 ms after 10:00:00.250 gives 1150, which is millis 150 with one
				// second carried, so "00.250" becomes "01.150".
				diff = diff + m_second;
				m_second = (int) (diff % SECS_PER_MIN);
				diff = diff / SECS_PER_MIN;
				if (diff == 0) { // Just display different sec, millis.
					// Six characters are "SS.mmm".
					buffer.setLength(buffer.length() - 6);
					if (m_second < 10) {
						buffer.append("0");
					}
					buffer.append(m_second);
					buffer.append(".");
					if (m_millis < 100) {
						buffer.append("0");
						if (m_millis < 10) {
							buffer.append("0");
						}
					}
					buffer.append(m_millis);
					m_dateBuffer.replace(0, m_dateBuffer.length(), buffer.toString());
					return;
				} else { // Display different min, sec, millis.
					// Carried seconds roll into minutes; any whole hours left in diff are added to
					// m_hour below, where the last twelve characters "HH:MM:SS.mmm" are rewritten.
					diff = diff + m_minute;
					m_minute = (int) (diff % MINS_PER_HOUR);
					diff = diff / MINS_PER_HOUR;
					if (diff == 0) {
						// Nine characters are "MM:SS.mmm".
						buffer.setLength(buffer.length() - 9);
						if (m_minute < 10) {
							buffer.append("0");
						}
						buffer.append(m_minute);
						buffer.append(":");
						if (m_second < 10) {
							buffer.append("0");
						}
						buffer.append(m_second);
						buffer.append(".");
						if (m_millis < 100) {
							buffer.append("0");
							if (m_millis < 10) {
								buffer.append("0");
							}
						}
						buffer.append(m_millis);
					}
					m_hour = (int) (m_hour + diff);
					buffer.setLength(buffer.length() - 12);
					if (m_hour < 10) {
						buffer.append("0");
					}
					buffer.append(m_hour);
					buffer.append(":");
					if (m_minute < 10) {
						buffer.append("0");
					}
					buffer.append(m_minute);
					buffer.append(":");
					if (m_second < 10) {
						buffer.append("0");
					}
					buffer.append(m_second);
					buffer.append(".");
					if (m_millis < 100) {
						buffer.append("0");
						if (m_millis < 10) {
							buffer.append("0");
						}
					}
					buffer.append(m_millis);
					m_dateBuffer.replace(0, m_dateBuffer.length(), buffer.toString());
				}
			}
		}
	}

	/**
	 * Write out the threadName, if present.
	 * @param buffer the buffer where the field will be written
	 */
	private void writeThreadName(StringBuffer buffer) {
		String threadNameString;
		if (m_text[FIELD_THREAD] == null) {
			threadNameString = NO_THREAD_NAME;
		} else {
			threadNameString = m_text[FIELD_THREAD].toString();
		}
		// Example: "main" gets 11 spaces of padding, and a 20-character name is cut to its first
		// 15 characters.
		if (threadNameString.length() < THREAD_NAME_FIELD_WIDTH) {
			buffer.append(threadNameString);
			buffer.append(STD_DELIM_CHARS, 0, 
			              THREAD_NAME_FIELD_WIDTH - threadNameString.length());
		} else {
			buffer.append(threadNameString.substring(0, THREAD_NAME_FIELD_WIDTH));
		}
	}

	/**
	 * Write out the source field. If the source is not there, write a 
	 * standard string. Pad the field with dots up to the standard length.
	 * Unlike threadName, the field is not truncated.
	 * @param buffer the buffer where the field will be written
	 */
	private void writeSource(StringBuffer buffer) {
		String sourceString;
		if (m_text[FIELD_CLASS] == null) {
			sourceString = NO_SOURCE;
		} else {
			sourceString = m_text[FIELD_CLASS].toString();
		}
		buffer.append(sourceString);
		// Example: "Store" gets 15 dots; a source of 20 or more characters gets none.
		if (sourceString.length() < SOURCE_FIELD_WIDTH) {
			buffer.append(DOT_DELIM_CHARS, 0, SOURCE_FIELD_WIDTH - sourceString.length());
		}
	}

	// Flush results to file
	public void finish() {
		// super.finish runs before the flush, and an IOException from either one is logged, not
		// rethrown.
		try {
			super.finish();
			m_writer.flush();
		} catch (IOException e) {
			Log.warning(this, 5, "Could not flush output stream", e);
		}
	}

}
