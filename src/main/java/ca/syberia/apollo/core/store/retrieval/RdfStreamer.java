package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Streamer for converting the contents of an incoming Apollo data feed into RDF (Turtle) format.
 */
public class RdfStreamer extends RetrievalStreamer {

    /**
     * Constructor, for use where the OutputStream is set later.
     */
    public RdfStreamer() {

    }

    /**
     * Constructor, for use where the OutputStream (e.g. a browser response) is known.
     */
    public RdfStreamer(OutputStream out) {
        setOutputStream(out);
    }

    /**
     * Processes the given NP Data Control Packet.
     * @param np the packet whose payloads are written out
     */
    public void processPacket(NPPacket np) {

        if( np.getPayloads() != null ) {

            // Called once for each packet that has a payload list, even if none of its payloads is
            // RDF.
            keepUIAlive();

            for (Iterator iter = np.getPayloads().iterator(); iter.hasNext();) {
                Payload payload = (Payload)iter.next();
                // Payloads that are not RDF are skipped
                processPayload(payload);
            }

        }
    }

    /**
     * Only RDF payloads produce output; all others are ignored without a log entry.
     */
    public void processPayload(Payload payload) {
        //---------------------------------------------------------------------//
        // Determine payload type
        //---------------------------------------------------------------------//

        if( payload instanceof RDFPayload ) {

            RDFPayload rdfPayload = (RDFPayload)payload;
            Collection triples = rdfPayload.getTriples();

            writeEntry(triples);
            
        }
    }

    private void writeEntry(Collection triples) {

        try {
            if (getOutputStream() != null) {

                if(triples != null) {
                    TurtleWriter turtler = new TurtleWriter();
                    // Each RDF payload becomes its own Turtle block.
                    getOutputStream().write(getBytes(turtler.getTurtle(TriplesBundle.load(triples))));
                } 
                else {
                    // A payload with null triples still yields an entry: a placeholder text plus a
                    // logged report.
                    getOutputStream().write(getBytes("<no content>"));
                    Log.report(this, 52, 3,
                        "Problem writing output: no Turtle in payload.");
                } 

                // A blank line separates entries and is written after the placeholder too.
                getOutputStream().write(getBytes("\n\n"));

            }
            else {
                Log.warning(this, 53,
                        "Problem writing output: no OutputStream");
                // A missing stream or a write failure marks the streamer done.
                setDone(true);
            }
        } catch (IOException e) {
            Log.error(this, 54,
                        "Request terminated");
            setDone(true);
        }

    }    
    
    private byte[] getBytes(String string) {
        
        try {
            // Every Java platform must support UTF-8, so the empty-array fallback is not expected
            // to run.
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.error(this, 1, "Could not encode string!");
            return new byte[] {};
        }
        
    }

}
