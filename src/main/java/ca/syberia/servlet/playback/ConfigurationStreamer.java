/*
 * Writes configuration packets as text. For each Turtle payload it writes a "# Begin" line with
 * the configuration state and ISO 8601 time, then the payload's triples, then a meta data section
 * taken from the store's metadata packet, then a blank line. Other payload types are only reported
 * to the log. Output goes to the inherited writer; a missing writer or an IOException marks the
 * streamer done.
 */
package ca.syberia.servlet.playback;

import ca.syberia.apollo.configuration.ConfigToStore;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.payload.TurtlePayload;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Class to format (and write) configuration (packets and payloads) to
 * an OutputStream.
 **/
public class ConfigurationStreamer extends PlaybackStreamer
{

	public ConfigurationStreamer()
	{
		super();
		addPayloadHandler(new ConfigurationPayloadStreamer());
	}
	
	public ConfigurationStreamer(OutputStream out)
	{
		// Chaining to this() registers the payload handler before the stream is set.
		this();
		setOutputStream(out);
	}

	// --------------------------------------------
	private class ConfigurationPayloadStreamer extends PayloadHandler
	{
		public ConfigurationPayloadStreamer()
		{
			super();
		}
		
		public void processPayload(Payload payload, NPPacket packet)
		{
			if (payload instanceof TurtlePayload)
			{	
				Log.report(this, 50, 3, 
					"Turtle: |" + ((TurtlePayload)payload).getName() + "|");				
				writeEntry(((TurtlePayload)payload).getTurtle(), packet);
			}
			else
			{
				Log.report(this, 51, 3, 
					"Unknown payload type: " + payload.getClass().getName());				
			}
		}
		
		private void writeEntry(TurtleTriplesBundle turtle, NPPacket packet)
		{
			try
			{
				// Without a writer nothing can be written, so the request is ended rather than
				// retried.
				if (writer != null)
				{
					if (turtle != null)
					{
						writeCommentHeader(packet);
						writer.write(turtle.writeTriples());
						writer.write(getMetaData(packet));
					}
					else // ! turtle
					{
						writer.write("<no content>");
						Log.report(this, 52, 3, 
							"Problem writing output: no Turtle in payload.");				
					}
					// The blank-line separator follows every entry, including "<no content>" ones.
					writer.write("\n\n");
				}
				else
				{	
					Log.warning(this, 53,
					"Problem writing output: no OutputStream");
					ConfigurationStreamer.this.setDone(true);
				}
			} catch(IOException e)
			{
				Log.error(this, 54,
						"Request terminated");
				ConfigurationStreamer.this.setDone(true);
			}	
		}

		/**
		 * Get the 'meta data' components of a packet.
		 * 
		 * @param pkt The NPPacket to find the metadata for.
		 * @return Meta data text, or a notice that none is available.
		 */
		private String getMetaData(NPPacket pkt)
		{
			// On a StoreException or IOException the text gathered so far is still returned, so
			// the section may hold only this header line.
			String retStr = "# Begin meta data.";
	
			try
			{
				NPPacket metaPkt = 
					NPStore.instance().getMetaManager().getMetadataPacketFor(pkt);
				if (metaPkt == null)
				{
					retStr += "\nNo meta data available.";
					return retStr;
				}
				Iterator iter = metaPkt.getPayloads().iterator();
				while (iter.hasNext())
				{
					Object obj = iter.next();
					// Only Turtle payloads of the metadata packet contribute; others are skipped
					// silently.
					if (obj instanceof TurtlePayload)
					{
						TurtlePayload pay = (TurtlePayload)obj;
						retStr += "\n";
						retStr += pay.getTurtle().writeTriples();
					}
				}
			} 
			catch (StoreException e)
			{
				Log.error(this, 55, "Could not retrieve meta data.", e);
			} 
			catch (IOException e)
			{
				Log.error(this, 56, "Could not retrieve meta data.", e);
			}
			
			return retStr;
		}
			
		private void writeCommentHeader(NPPacket packet) throws IOException
		{
			String type = getConfigTypeString(packet);
			// Each type string ends in a space or "at: " so the timestamp follows directly on the
			// same line.
			writer.write("# Begin " + type);
			
			// Packet time is in nanoseconds; the ISO 8601 formatter is given milliseconds.
			long timeInMillis = packet.getTime() / 1000000L;
			writer.write(DateFormats.getISO8601().format(timeInMillis));
			writer.write("\n");
		}
		
		private String getConfigTypeString(NPPacket packet)
		{
			String result = "Configuration of Unknown state created at: ";
			// Any state other than the three known tokens, or no state, keeps the "Unknown state"
			// text.
			Object configState = ConfigToStore.getConfigState(packet);
			
			if (configState != null)
			{
				if (PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED.equals(configState))
				{
					result = "Store Opened Configuration ";
				}
				else if (PredefinedTokens.NMX_CONFIG_STATE_APPLY.equals(configState))
				{
					result = "Configuration Applied ";
				}
				else if (PredefinedTokens.NMX_CONFIG_STATE_COMMIT.equals(configState))
				{
					result = "Configuration Committed ";
				}
			}
			
			return result;
		}
	} // end ConfigurationPayloadStreamer
}
