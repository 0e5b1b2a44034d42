package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Groups triples into records keyed by packet start time. A record is written when the start time
 * changes and once more at finish, but only if m_changed is true. This class never sets m_changed
 * to true, so subclasses must set it in processTriple or no record is ever written.
 */
public abstract class RdfPayloadStreamer extends PayloadHandler {

	public static final String COMMA_DELIM = ", ";
	public static final String CR_DELIM = "\r\n";

	protected boolean m_changed = false;
	protected NPPacket m_packet;
	protected long m_packetSeconds = -1;
	protected Date m_packetTime = null;

	protected abstract void clear();
	protected abstract void writeHeader();
	protected abstract void writeRecord();

	protected abstract void processTriple(Triple triple);
	

	public void processPayload(Payload payload, NPPacket packet) {

		try {

			// get packet start time
			long packetSeconds = packet.getTimeRange().getStartDate().getTime() / 1000;

			// do nothing if we don't have the output stream
			if (writer == null) {
				Log.report(this, 0, 3, "Problem writing output: no OutputStream");
				return;
			}

			// set the current packet
			m_packet = packet;
			
			// first packet: initialize the time details
			if (m_packetSeconds == -1) {
				m_packetSeconds = packetSeconds;
				m_packetTime = packet.getTimeRange().getStartDate();
				
			// if packet time is different, then flush existing data first
			} else if (!m_packetTime.equals(packet.getTimeRange().getStartDate())) {

				// output record before resetting, if any data is available
				if (m_changed) {
					// The pending record is written before clear() so its data is not lost when
					// the next time's record begins.
					writeRecord();
				}
				
				// reset data, reset record
				clear();

				// save new time details
				m_packetSeconds = packetSeconds;
				m_packetTime = packet.getTimeRange().getStartDate();
			}

			// process the contents of the payload, depending on what type of payload it is
			if (payload instanceof RDFPayload) {		
				processTriples(((RDFPayload) payload).getTriples(), packet);
				
			} else {
				Log.warning(this, 0, "Unknown payload type: " + payload.getClass().getName());
			}

			

		} catch (NPException exception) {
			Log.error(this, 1, "Could not process payload from #" + packet.getSeqNo() + " " + packet.getBandId().toString(), exception);
		}
	}

	
	/**
	 * Records are otherwise only written when the start time changes, so the last one is written
	 * here. m_packetTime is still null when no packet arrived, and then nothing is written.
	 */
	protected void finishProcessing() {

		// don't flush out data if we haven't processed anything
		if (m_packetTime != null) {

			// always check if data changed since last output record, to account for the last record
			if (m_changed) {
				writeRecord();
			}
		}
		
 		super.finishProcessing();
	}
	

	/**
	 * Resets all record state before the header, so a reused handler starts with an empty record
	 * and the -1 no-packet marker.
	 */
	protected void startProcessing() {

		m_changed = false;

		m_packetSeconds = -1;
		m_packetTime = null;
		
		// reset data
		clear();
		
		writeHeader();

	}
	
	
	/**
	 * Every element must be a Triple or the cast throws ClassCastException. The packet argument is
	 * not used here.
	 */
	protected void processTriples(Collection triples, NPPacket packet) {
		Iterator iterator = triples.iterator();
		while (iterator.hasNext()) {
			processTriple((Triple) iterator.next());
		}
	}



}
