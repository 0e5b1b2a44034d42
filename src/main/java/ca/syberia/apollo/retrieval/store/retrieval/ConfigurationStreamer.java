/*
 * Writes configuration packets as Turtle text through an inner payload handler that shares this
 * streamer's writer and done state. For each RDF payload it writes a comment line with the
 * configuration state and time, the payload's triples, a "# Begin metadata." marker, then the
 * packet's metadata triples, followed by a blank line. Other payload types are logged and skipped.
 * A missing writer or a write failure marks the streamer done.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.core.configuration.history.ConfigPacketSource;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class ConfigurationStreamer extends RetrievalStreamer
{
  public ConfigurationStreamer()
  {
    this((GlobalMetadata) null);
  }
  
  public ConfigurationStreamer(GlobalMetadata globalMetadata)
  {
    super(globalMetadata);
    // Registers the handler that turns each payload into text.
    addPayloadHandler(new ConfigurationPayloadStreamer());
  }
  
  public ConfigurationStreamer(OutputStream os)
  {
    this(os,null);
  }
  
  public ConfigurationStreamer(OutputStream os, GlobalMetadata globalMetadata)
  {
    this(globalMetadata);
    setOutputStream(os);
  }
  
  private class ConfigurationPayloadStreamer extends PayloadHandler
  {
  
    public ConfigurationPayloadStreamer()
    {
      super();
    }
  
    public void processPayload(Payload payload, NPPacket packet)
    {
      // Only RDF payloads produce output; any other type gets a warning and nothing is written.
      if (payload instanceof RDFPayload)
      {
        if (Log.isVerbose()) Log.verbose(this, 50, "Turtle: " + ((RDFPayload)payload).getName());
        writeEntry(((RDFPayload)payload).getRdfModel(), packet);
      }
      else
        Log.warning(this, 51, "Unknown payload type: " + payload.getClass().getName());
    }
  
    private void writeEntry(RdfModelReadOnly triples, NPPacket packet)
    {
      try
      {
        // Without a writer nothing is written and the streamer is marked done.
        if (getWriter() != null)
        {        
          if (triples != null)
          {
            // The payload's Turtle is flushed to the stream before the metadata section is
            // written.
            writeCommentHeader(packet);
            TurtleWriter turtler = new TurtleWriter(false);
            getWriter().write(turtler.getTurtle(triples));
            getWriter().flush();
            getWriter().write("# Begin metadata.\n");
            getWriter().write(turtler.getTurtle(getMetadata(packet)));   
          }
          else
          {
            // A payload without triples still yields an entry, holding a "# No content" line.
            getWriter().write("# No content");
            Log.warning(this, 52, "Problem writing output: no RDF in payload");
          }
          getWriter().write('\n');
          getWriter().write('\n');
        }
        else
        {
          Log.warning(this, 53, "Problem writing output: no OutputStream");
          ConfigurationStreamer.this.setDone(true);
        }
      }
      catch (IOException e)
      {
        // A write failure ends the request.
        Log.error(this, 54, "Request terminated");
        ConfigurationStreamer.this.setDone(true);
      }
    }      
    
    private RdfModelReadOnly getMetadata(NPPacket packet)
    {
      try
      {
        NPPacket metaPacket = ConfigurationStreamer.this.getGlobalMetadata().getMetadataPacketFor(packet);
        // If there is no metadata packet, no RDF payload in it, or any exception, the result is
        // the empty bundle, so the metadata section stays empty instead of the entry failing.
        if (metaPacket == null)
        {
          return TriplesBundle.EMPTY_BUNDLE;
        }
        for (Payload obj : metaPacket.getPayloads())
        {
          // Only the first RDF payload of the metadata packet is used.
          if (obj instanceof RDFPayload)
          {
            RDFPayload pay = (RDFPayload) obj;
            return pay.getRdfModel();
          }
        }
      }
      catch (Exception e)
      {
        Log.error(this, 56, "Could not retrieve meta data.", e);
      }
      return TriplesBundle.EMPTY_BUNDLE;
    }      
  
    private void writeCommentHeader(NPPacket packet) throws IOException
    {
      String type = getConfigTypeString(packet);
      getWriter().write("# Begin " + type);
      // Packet time is in nanoseconds; dividing by 1,000,000 gives milliseconds, so 1,500,000,000
      // ns becomes 1500 ms.
      long timeInMillis = packet.getTime()/1000000;
      getWriter().write(DateFormats.getISO8601().format(timeInMillis));
      getWriter().write("\n");
    }
  
    private String getConfigTypeString(NPPacket packet)
    {
      String result = "Configuration of Unknown state created at: ";
      // A missing or unrecognized state keeps the "Unknown state" text; each of the three known
      // states gives its own heading.
      Object configState = ConfigPacketSource.getConfigState(packet);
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
  }
}
