/*
 * Turns a series of RDF payloads into records. Triples are handed one at a time to a subclass, and
 * when a packet with a different start time arrives, the triples gathered so far are flushed as
 * one record and the subclass state is cleared. startProcessing must run first to reset state and
 * write the header, and finishProcessing flushes the last pending record. Subclasses supply clear,
 * writeHeader, writeRecord and processTriple, and writeRecord runs only while m_changed is true.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Date;

/**
 * Abstract streamer to write a series of comma-separated values to an output stream
 */
public abstract class RdfPayloadStreamer extends PayloadHandler {

    public static final String COMMA_DELIM = ", ";
    public static final String CR_DELIM = "\r\n";

    /**
     * Controls whether writeRecord runs, both at a time change and at finish; startProcessing
     * resets it to false.
     */
    protected boolean m_changed = false; // did we find a field we want?
    /**
     * -1 marks that no packet has been seen since startProcessing; beyond that test only
     * m_packetTime is compared.
     */
    private long m_packetSeconds = -1;
    private Date m_packetTime = null;

    protected abstract void clear();

    protected abstract void writeHeader();

    protected abstract void writeRecord();

    protected abstract void processTriple(Triple triple);

    /**
     * Processes a payload.
     *
     * @param ePayload the payload received
     * @param packet   the packet to which the specified payload belongs
     */
    @Override
    public void processPayload(Payload ePayload, NPPacket packet) {
        try {
            // Whole seconds since the epoch, truncated, so a start of 1500 ms gives 1.
            long newPacketSeconds = packet.getTimeRange().getStartDate().getTime() / 1000;
            // Without a writer the payload is dropped and the time tracking is left untouched.
            if (getWriter() == null) {
                Log.report(this, 0, Log.WARNING, "Problem writing output: no OutputStream");
            } else {
                if (m_packetSeconds == -1) {
                    m_packetSeconds = newPacketSeconds;
                    m_packetTime = packet.getTimeRange().getStartDate();
                } else if (! m_packetTime.equals(packet.getTimeRange().getStartDate())) {
                    if (m_changed) {
                        writeRecord();
                    }
                    // Clearing after the flush keeps triples from the previous start time out of
                    // the next record.
                    clear();
                    m_packetSeconds = newPacketSeconds;
                    m_packetTime = packet.getTimeRange().getStartDate();
                }

                if (ePayload instanceof RDFPayload) {
                    RDFPayload rdfPayload = (RDFPayload)ePayload;
                    processTriples(rdfPayload.getTriples(), packet);
                } else {
                    Log.warning(this, 0, "Unknown payload type: " + ePayload.getClass().getName());
                }
            }
        } catch (NPException ex) {
            Log.error(this, 1, "Could not process payload from #" + packet.getSeqNo() + " " + packet.getBandId().toString(), ex);
        }
    }

    @Override
    protected void finishProcessing() {
        // A null time means no payload was handled since startProcessing, so there is nothing
        // pending to flush.
        if (m_packetTime != null && m_changed) {
            writeRecord();
        }
        super.finishProcessing();
    }

    protected void startProcessing() {
        m_changed = false;
        m_packetSeconds = -1;
        m_packetTime = null;
        clear();
        writeHeader();
    }

    protected void processTriples(Collection<Triple> triples, NPPacket packet) {
        for (Triple t : triples) {
            processTriple(t);
        }
    }
}
