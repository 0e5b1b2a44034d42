package ca.syberia.servlet.playback;

import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * The Superclass for streamers that write the triples of binary RDF payloads.
 */

public abstract class RdfPayloadStreamer extends PayloadHandler {

  public static final String COMMA_DELIM = ", ";
	public static final String CR_DELIM = "\r\n";

	/**
	 * writeRecord is skipped unless this flag is true. Only startProcessing resets it to false.
	 */
	protected boolean m_changed = false;

  protected NPPacket m_packet;

  protected long m_packetSeconds = -1L;
	protected Date m_packetTime = null;

  /**
   * Resets the instance fields before a new record is collected.
   */
  protected abstract void clear();

  /**
   * Writes the header record(s).
   */
  protected abstract void writeHeader();

  /**
   * Writes out the data in some format without the headers.
   */
  protected abstract void writeRecord();

  /**
   * Called for each triple in the payload in a way which can be subclassed for different formats.
   * @param triple The triple being written.
   */
  protected abstract void processTriple(NPTriple triple);

  /**
   * Rewritten so that each data record contains multiple triples.
   * @param payload The payload being processed.
   * @param packet The packet containing the payload.
   */
  public void processPayload(Payload payload, NPPacket packet) {
    try {
      // The start time is truncated to whole seconds, for example 1,500 ms gives 1.
      long pktSecs = packet.getTimeRange().getStartDate().getTime() / 1000;
      if (writer == null) {
        Log.report(this, 0, 3, "Problem writing output: no OutputStream");
        return;
      }
      m_packet = packet;
      // -1 means no packet has been seen yet in this transmission, so the first packet only opens
      // a record.
      if (m_packetSeconds == -1L) {
        m_packetSeconds = pktSecs;
        m_packetTime = packet.getTimeRange().getStartDate();
      } else if (! m_packetTime.equals(packet.getTimeRange().getStartDate())) {
        if (m_changed)
					writeRecord();
				clear();
        m_packetSeconds = pktSecs;
        m_packetTime = packet.getTimeRange().getStartDate();
      }

      if (payload instanceof BinaryRDFPayload) {
        processTriples(((BinaryRDFPayload) payload).getTriples(),packet);
      } else {
        Log.warning(this, 0, "Unknown payload type: " + payload.getClass().getName());
      }
    } catch (NPException ex) {
      Log.error(this, 1, "Could not process payload from #" + packet.getSeqNo() +
                " " + packet.getBandId().toString(), ex);
    }

  }
  /**
   * Called when data transmission is done.
	 */
  protected void finishProcessing() {
		// m_packetTime is null when no packet arrived, and then no trailing record is written.
		if (m_packetTime != null && m_changed)
			writeRecord();
    super.finishProcessing();
  }

  /**
   * Called before a transmission of data is sent.
	 */
  protected void startProcessing() {
    // State is reset before the header is written, so every transmission starts with its header
    // followed by fresh records.
    m_changed = false;
		m_packetSeconds = -1;
		m_packetTime = null;
    clear();
    writeHeader();
  }

  /**
   * Passes every triple of a payload to processTriple.
   * @param triples The triples that are being processed.
   * @param packet The packet containng the triples.
   */
  protected void processTriples(Collection triples, NPPacket packet) {
    Iterator i = triples.iterator();
    while (i.hasNext()) {
      // Every element must be an NPTriple, or the cast throws ClassCastException.
      NPTriple triple = (NPTriple) i.next();
      processTriple(triple);
    }
  }
}
