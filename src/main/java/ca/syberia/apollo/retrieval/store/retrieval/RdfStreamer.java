/*
 * Writes the RDF model of each RDF payload in a packet to the output stream as UTF-8 Turtle,
 * followed by a blank line, and ignores other payload types. A missing stream or a failed write
 * marks the streamer done. A payload without a model writes the placeholder "<no content>"
 * instead.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Streamer used to write downloaded
 * Turtle formatted RDF to an output stream.
 */
public class RdfStreamer extends RetrievalStreamer {

    public RdfStreamer() {
        this((GlobalMetadata)null);
    }


    public RdfStreamer(GlobalMetadata globalMetadata) {
        super(globalMetadata);
    }

    public RdfStreamer(OutputStream out) {
        this(out, (GlobalMetadata)null);
    }

    public RdfStreamer(OutputStream out, GlobalMetadata globalMetadata) {
        super(globalMetadata);
        setOutputStream(out);
    }

    /**
     * Processes a packet by writing each of its RDF payloads as Turtle.
     *
     * @param packet the packet to be retrieved
     */
    @Override
    public void processPacket(NPPacket packet) {
        if (packet.getPayloads() != null) {
            // Called once per packet that has payloads, before any of them is written.
            keepUIAlive();
            for (Payload element : packet.getPayloads()) {
                processPayload(element);
            }
        }
    }

    public void processPayload(Payload payload) {
        if (payload instanceof RDFPayload) {
            writeEntry(((RDFPayload)payload).getRdfModel());
        }
    }

    private void writeEntry(RdfModelReadOnly triples) {
        try {
            if (getOutputStream() == null) {
                Log.warning(this, 53, "Problem writing output: no OutputStream");
                // The streamer is marked done on a missing stream, not only warned about, so that
                // no further work is attempted.
                setDone(true);
            } else {
                if (triples != null) {
                    TurtleWriter tw = new TurtleWriter();
                    getOutputStream().write(getBytes(tw.getTurtle(triples)));
                } else {
                    getOutputStream().write(getBytes("<no content>"));
                    Log.report(this, 52, Log.WARNING, "Problem writing output: no Turtle in payload.");
                }
                // Two newlines follow every entry, the placeholder included, so consecutive
                // entries stay separated by a blank line.
                getOutputStream().write(getBytes("\n\n"));
            }
        } catch (IOException ex) {
            Log.error(this, 54, "Request terminated");
            // Any IOException from the writes above ends the request, and part of an entry may
            // already be on the stream.
            setDone(true);
        }
    }


    private byte[] getBytes(String str) {
        try {
            // Java requires every platform to support UTF-8, so the empty-array fallback below is
            // not expected to run.
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.error(this, 1, "Could not encode string!");
        }
        return new byte[0];

    }
}
