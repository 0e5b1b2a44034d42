/*
 * Writes configuration packets as Turtle text. A handler added in the constructor receives each
 * payload. For an RDF payload it writes a "# Begin" comment line with the configuration state and
 * packet time, then the payload triples as Turtle, then a "# Begin meta data." block with the
 * Turtle of the packet's metadata packet, and ends the entry with a blank line. Other payload
 * types are only logged, and a missing writer or a failed write marks the request done.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.configuration.ConfigPacketSource;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.MetadataException;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public class ConfigurationStreamer extends RetrievalStreamer {

	public ConfigurationStreamer() {
		super();
		// Registered before any stream is set, so both constructors carry the handler.
		addPayloadHandler(new ConfigurationPayloadStreamer());
	}
	
	public ConfigurationStreamer(OutputStream out) {
		// Runs the no-argument constructor first so that the handler exists before the stream is
		// set.
		this();
		setOutputStream(out);
	}

	/**
	 * Inner class for receiving RDF packets of configuration data.
	 *
	 */
	private class ConfigurationPayloadStreamer extends PayloadHandler {

		public ConfigurationPayloadStreamer() {
			super();
		}

		public void processPayload(Payload payload, NPPacket packet) {
			if (payload instanceof RDFPayload) {
				Log.report(this, 50, 3, 
				           "Turtle: |" + ((RDFPayload) payload).getName() + "|");
				writeEntry(((RDFPayload) payload).getTriples(), packet);
			} else {
				Log.report(this, 51, 3,
				           "Unknown payload type: " + payload.getClass().getName());
			}
		}
		
		private void writeEntry(Collection triples, NPPacket packet) {
			try {
				// writer comes from the enclosing streamer; without it the entry is skipped and
				// the request ends.
				if (writer != null) {
					if (triples != null) {
						writeCommentHeader(packet);
						TurtleWriter turtler = new TurtleWriter();
						writer.write(turtler.getTurtle(TriplesBundle.load(triples)));
						writer.write(getMetaData(packet));
					} else {
						// A payload without triples still gets a marker and the blank-line
						// separator.
						writer.write("<no content>");
						Log.report(this, 52, 3, 
						           "Problem writing output: no Turtle in payload.");
					}
					writer.write("\n\n");
				} else {
					Log.warning(this, 53, "Problem writing output: no OutputStream");
					ConfigurationStreamer.this.setDone(true);
				}
			} catch (IOException e) {
				Log.error(this, 54, "Request terminated");
				ConfigurationStreamer.this.setDone(true);
			}
		}

		/**
		 * Starts with the "# Begin meta data." header. A missing metadata packet adds a note;
		 * otherwise each RDF payload of the metadata packet is appended as Turtle on its own line.
		 * Store or metadata errors are logged, and the text gathered so far is returned.
		 */
		private String getMetaData(NPPacket pkt) {
			StringBuffer buffer = new StringBuffer("# Begin meta data.");
			try {
				NPPacket metaPkt = ApolloServiceLocator.getServiceLocator()
				     .getMetadata().getMetadataPacketFor(pkt);
				if (metaPkt == null) {
					buffer.append("\nNo meta data available.");
					return buffer.toString();
				}
				TurtleWriter turtler = new TurtleWriter();
				Iterator iter = metaPkt.getPayloads().iterator();
				while (iter.hasNext()) {
					Object obj = iter.next();
					if (obj instanceof RDFPayload) {
						RDFPayload pay = (RDFPayload) obj;
						buffer.append("\n");
						buffer.append(turtler.getTurtle(TriplesBundle.load(pay.getTriples())));
					}
				}
			}
			catch (StoreException e) {
				Log.error(this, 55, "Could not retrieve meta data.", e);
			}
			catch (MetadataException e) {
				Log.error(this, 56, "Could not retrieve meta data.", e);
			}
			return buffer.toString();
		}

		private void writeCommentHeader(NPPacket packet)
				throws IOException {
			String type = getConfigTypeString(packet);
			// Each type label ends in a space or "at: ", so the date follows on the same line.
			writer.write("# Begin "+type);
			// Packet time is taken as nanoseconds and divided by 1,000,000 for the millisecond
			// date formatter.
			long timeInMillis = packet.getTime() / 1000000;
			writer.write(DateFormats.getISO8601().format(timeInMillis));
			writer.write("\n");
		}

		/**
		 * Maps the three known states to labels; any other state, or none, keeps the "Unknown
		 * state" text.
		 */
		private String getConfigTypeString(NPPacket packet) {
			String result = "Configuration of Unknown state created at: ";
			Object configState = ConfigPacketSource.getConfigState(packet);
			if (configState != null) {
				if (PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED.equals(configState)) {
					result = "Store Opened Configuration ";
				} else if (
						PredefinedTokens.NMX_CONFIG_STATE_APPLY.equals(configState)) {
					result = "Configuration Applied ";
				} else if (
						PredefinedTokens.NMX_CONFIG_STATE_COMMIT.equals(configState)) {
					result = "Configuration Committed ";
				}
			}
			return result;
		}

	}	

}
