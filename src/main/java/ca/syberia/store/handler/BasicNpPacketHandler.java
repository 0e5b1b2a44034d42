package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Hands the payloads of each packet to {@link PayloadHandler}s that write to one output stream.
 * This is {@link BasicNPPacketHandler} for the packets of ca.syberia.packet.np.core, usable by
 * every store as an {@link NpPacketHandler}.
 * <p>
 * A payload handler that names payloads gets only the payloads of those names; the last handler
 * registered for a name owns it. A handler that names none is the default handler, and gets the
 * payloads that no named handler owns.
 */
public class BasicNpPacketHandler extends AbstractNpPacketHandler
{
    /** The stream the payload handlers write to, always a DataOutputStream once set. */
    protected OutputStream m_outStream;

    /** The payload handlers, keyed on the payload name they own. */
    protected final Map<NmxField, PayloadHandler> m_payloadHandlers = new LinkedHashMap<NmxField, PayloadHandler>();

    /** The handler of the payloads that no named handler owns. */
    protected PayloadHandler m_defaultPayloadHandler;

    public BasicNpPacketHandler()
    {
    }

    /**
     * Sets the stream to write to, wrapped in a DataOutputStream, and points every payload
     * handler at it.
     */
    public void setOutputStream(OutputStream stream)
    {
        m_outStream = new DataOutputStream(stream);
        for (PayloadHandler handler : m_payloadHandlers.values())
            handler.setOutputStream(m_outStream);
        if (m_defaultPayloadHandler != null)
            m_defaultPayloadHandler.setOutputStream(m_outStream);
    }

    /**
     * The bytes written through the stream since it was last set; DataOutputStream stops counting
     * at Integer.MAX_VALUE.
     */
    public int getNumBytesWritten()
    {
        if (m_outStream == null)
            return 0;
        return ((DataOutputStream) m_outStream).size();
    }

    protected OutputStream getOutputStream()
    {
        return m_outStream;
    }

    /**
     * Registers a payload handler for the payload names it gives, or as the default handler when
     * it gives none. A handler added after the stream was set is pointed at it here.
     */
    public void addPayloadHandler(PayloadHandler payloadHandler)
    {
        if (m_outStream != null)
            payloadHandler.setOutputStream(m_outStream);
        NmxField[] names = payloadHandler.getPayloadNames();
        if (names != null && names.length > 0) {
            for (NmxField name : names)
                m_payloadHandlers.put(name, payloadHandler);
        }
        else {
            m_defaultPayloadHandler = payloadHandler;
        }
    }

    public PayloadHandler getDefaultPayloadHandler()
    {
        return m_defaultPayloadHandler;
    }

    public void init()
    {
        super.init();
        for (PayloadHandler handler : new LinkedHashSet<PayloadHandler>(m_payloadHandlers.values()))
            handler.init();
        if (m_defaultPayloadHandler != null)
            m_defaultPayloadHandler.init();
    }

    /**
     * Each payload handler moves on to the payloads of the next band.
     */
    public void startNextBand(BandId bandId)
    {
        super.startNextBand(bandId);
        for (PayloadHandler handler : new LinkedHashSet<PayloadHandler>(m_payloadHandlers.values()))
            handler.startNextPayloadName();
        if (m_defaultPayloadHandler != null)
            m_defaultPayloadHandler.startNextPayloadName();
    }

    /**
     * The payload handlers finish before the stream is flushed, so that their last output is in
     * it.
     */
    public void finish()
    {
        super.finish();
        for (PayloadHandler handler : new LinkedHashSet<PayloadHandler>(m_payloadHandlers.values()))
            handler.finish();
        if (m_defaultPayloadHandler != null)
            m_defaultPayloadHandler.finish();
        if (m_outStream != null) {
            try {
                m_outStream.flush();
            }
            catch (IOException ex) {
                Log.warning(this, 98, "Could not flush output stream", ex);
            }
        }
    }

    /**
     * Done once marked done, or once every registered payload handler is done.
     */
    public boolean isDone()
    {
        if (super.isDone())
            return true;
        if (m_payloadHandlers.isEmpty() && m_defaultPayloadHandler == null)
            return false;
        for (PayloadHandler handler : m_payloadHandlers.values()) {
            if (!handler.isDone())
                return false;
        }
        return m_defaultPayloadHandler == null || m_defaultPayloadHandler.isDone();
    }

    /**
     * Passes each payload to the handler that owns its name, or else to the default handler. A
     * payload whose handler is done is dropped.
     */
    protected void processPacket(NPPacket packet)
    {
        if (packet.getPayloads() == null)
            return;
        for (Payload payload : packet.getPayloads()) {
            NmxField payloadName = payload.getName();
            if (payloadName != null && m_payloadHandlers.containsKey(payloadName)) {
                PayloadHandler handler = m_payloadHandlers.get(payloadName);
                if (!handler.isDone())
                    handler.processPayload(payload, packet);
            }
            else if (m_defaultPayloadHandler != null && !m_defaultPayloadHandler.isDone()) {
                m_defaultPayloadHandler.processPayload(payload, packet);
            }
        }
    }
}
