package ca.syberia.np.payload;

import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * An abstract class to process Payload objects and write the output to an OutputStream
 * @see Payload
 * @see java.io.OutputStream
 */
public abstract class PayloadHandler
{
    protected static final String PROCESSING = "processing";
    protected static final String STOPPED = "stopped";
    protected Token[] payloadNames;
    protected OutputStream outStream;
    protected String state = STOPPED;
    protected OutputStreamWriter writer;

    /**
     * Process a Payload
     * @param payload
     */
    abstract public void processPayload(Payload payload, NPPacket packet);

    /**
     * Get the Token Name of the Payload
     * @return the payload names
     */
    public Token[] getPayloadNames()
    {
        return payloadNames;
    }

    /**
     * Set the destination output stream
     * @param os output stream
     */
    public void setOutputStream(OutputStream os)
    {
        outStream = os;
        // The writer uses the platform default charset. It replaces any earlier writer, and that
        // earlier writer is not flushed here.
        writer = new OutputStreamWriter(os);
    }

    /**
     * The last payload has been processed, finish up.
     */
    public void finish()
    {
        // Only a started handler gets finishProcessing, so calling finish twice, or before init,
        // does nothing.
        if ( !state.equals(STOPPED) )
        {
            finishProcessing();
            state = STOPPED;
        }
    }

    public boolean isDone() // default implementation not done
    {
        return false;
    }

    /**
     * Called before the first Payload is sent to processPayload.  
     */
    public void init()
    {
        // startProcessing runs once per start; further init calls are ignored until finish sets
        // the state back to STOPPED.
        if ( !state.equals(PROCESSING) )
        {
            startProcessing();
            state = PROCESSING;
        }
    }

    /**
     * Override this method if your payload handler supports multiple streams of payloads
     */
    public void startNextPayloadName()
    {
        // does nothing by default -- other implementations should override
    }

    /**
     * Called after the last Payload is sent to processPayload.
     */
    protected void finishProcessing()
    {
        if ( writer != null )
        {
            try
            {
                writer.flush();
            }
            catch (IOException e)
            {
                // A failed flush is only logged, so finish still marks the handler STOPPED.
                Log.report(this, 0,
                        3,
                        "Problem flushing the output writer: " + e);
            }
        }
    }

    /**
     * Called before the first Payload is sent to processPayload.
     */
    protected void startProcessing()
    {
    }

}
