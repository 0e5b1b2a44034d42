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
 * Collects triples from RDF payloads that share one packet start time. It writes one record each
 * time the start time changes. Subclasses supply the output format through the abstract methods.
 */
public abstract class RdfPayloadStreamer extends PayloadHandler {

    //-------------------------------------------------------------------------//
    // Constants
    //-------------------------------------------------------------------------//
    public static final String COMMA_DELIM  = ", ";
    public static final String CR_DELIM     = "\r\n";

    //-------------------------------------------------------------------------//
    // Member variables
    //-------------------------------------------------------------------------//
    // Indicates whether or not anything has been processed since the last write
    protected boolean m_changed;

	/**
	 * Set before any triple is processed, so processTriple can read the packet that holds the
	 * current triple.
	 */
	protected NPPacket m_packet;

    // The time in seconds of the last payload packet processed
    protected long m_packetSeconds = -1;

    // The time of the last payload packet processed
    protected Date m_packetTime = null;

    //-------------------------------------------------------------------------//
    // Constructor
    //-------------------------------------------------------------------------//
    /**
     * Constructor
     */
    public RdfPayloadStreamer()
    {
        m_changed = false;
    }

    //-------------------------------------------------------------------------//
    // Abstract methods
    //-------------------------------------------------------------------------//
    /**
     * Clears the handler of all pending triples, getting ready to process another set.
     */
    protected abstract void clear();

    /**
     * Writes the headers section, whatever that is for this import format.
     */
    protected abstract void writeHeader();

    /**
     * Writes a single record, based on the accumulated triples. This only occurs
     * when the timestamp of the processed packets changes, supporting the streaming
     * of multiple measurements.
     */
    protected abstract void writeRecord();

    // processPayload is overriden, and this method is called on each triple in the payload
    protected abstract void processTriple(Triple triple);

    /**
     * Processes the given Payload.
     *
     * @param 	payload		The Payload to process.<br>
     * @param 	packet		The NP Packet containing the given payload.<br>
     */
    public void processPayload(Payload payload, NPPacket packet)
    {
        try {
			// Integer division truncates: a start of 1999 ms gives 1 second. getTimeRange() may
			// throw NPException, which is caught below.
			long newPacketSeconds = packet.getTimeRange().getStartDate().getTime() / 1000;

			// Make sure there is a valid OutputStream
			if( writer == null )
			{
			    // Without a writer, the packet is dropped before any state changes, so the
			    // timestamps and m_packet stay as they were.
			    Log.report(this, 0, 3,
			            "Problem writing output: no OutputStream");
			    return;
			}

			// Save a reference to the user's packet
			m_packet = packet;

			// If this is the first payload packet we've seen since the streamer was initialized,
			// set the timestamp this packet to the current timestamp.  This allows us to determine
			// whether or not subsequent packets have a different timestamp.
			if( m_packetSeconds == -1L )
			{
			    // The -1 sentinel means no packet has been seen since startProcessing, so this
			    // packet opens the first group.
			    m_packetSeconds = newPacketSeconds;
			    m_packetTime = packet.getTimeRange().getStartDate();
			}

			// If the timestamp has changed, then we need to write out whatever we accumulated
			// up to this point and start storing info for the new timestamp.
			else
			{
				// Times are compared to the ms level rather than just seconds
			    if( !m_packetTime.equals(packet.getTimeRange().getStartDate()) )
			    {
			        // Write out what we have accumulated so far
			        if( m_changed )
			        {
			            // Nothing is written for a group unless m_changed is true, so a group with
			            // no processed content gives no record.
			            writeRecord();
			        }

			        // Reset the streamer
			        clear();

			        // Start over again for the new timestamp
			        m_packetSeconds = newPacketSeconds;
			        // Clearing before the new time is stored means this packet's triples start a
			        // fresh record.
			        m_packetTime = packet.getTimeRange().getStartDate();
			    }
			}

			// Determine which type of payload we have
			if( payload instanceof RDFPayload )
			{
			    // It is an RDF packet / payload meant for us
			    RDFPayload rdfPayload = (RDFPayload)payload;

			    // Triples are processed only after the time check, so they always join the record
			    // for this packet's own start time.
			    processTriples(rdfPayload.getTriples(), packet);

			}

			// If we get here, then we have encountered an unknown payload type
			else
			{
			    // A non-RDF payload is skipped, but its packet time has already been recorded
			    // above and may have closed the previous record.
			    Log.warning(this, 0, "Unknown payload type: " + payload.getClass().getName());
			}
		} catch (NPException e) {
            Log.error(this, 1,
            		"Could not process payload from #" + packet.getSeqNo() + " " + packet.getBandId().toString(), e);
		}
    }

    /**
     * Wraps up the stream, writing out any record accumulated so far.
     */
    protected void finishProcessing() {
        // Write out what we have accumulated so far
        if( ( m_packetTime != null ) && m_changed )
        {
            // The last group has no later time change to trigger it, so it is written here. A null
            // m_packetTime means no packet was ever accepted.
            writeRecord();
        }
    	super.finishProcessing();
    }

    /**
     * Called when the streamer begins processing; resets the streamer state
     * and writes the header.
     */
    protected void startProcessing() {
        // Reset the stream
        m_changed = false;
        // Restoring the -1 sentinel makes the next packet open a new group instead of comparing
        // against an old time.
        m_packetSeconds = -1;
        m_packetTime = null;
        clear();

        // The header is written after the reset, so it always comes before any record.
        writeHeader();
    }

    /**
     * Processes all the triples in the given payload.
     *
     * @param triples the collection of <code>Triple</code> in the payload.
     * @param packet the original packet containing the payload. This can be used for
     * timestamps, network codes, etc.
     */
    protected void processTriples(Collection triples, NPPacket packet)
    {
        // Extract a single triple
        for (Iterator iter = triples.iterator(); iter.hasNext();) {
            // The cast assumes every element is a Triple; any other element throws
            // ClassCastException.
            Triple triple = (Triple)iter.next();
            processTriple(triple);
        }

    }

}
