package ca.syberia.store.handler;

import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Handles the distribution of packets to {@link ca.syberia.np.payload.PayloadHandler}'s.
 * Keeps track of which payload names get sent to which handlers to prevent
 * a handler from having to handle payload names it wasn't designed for.
 * 
 **/
public class BasicNPPacketHandler extends NPPacketHandler {
	/** The location to write out data */
	protected OutputStream m_outStream;
	
	/** Mapping of Payload names to their handlers. (Collection of 
	 * {@link ca.syberia.np.payload.PayloadHandler}s, keyed on their
	 * payload name) */
	protected LinkedHashMap	m_payloadHandlers		= new LinkedHashMap();
	
	/** A payload handler used to handle payloads which aren't handled by
	 * any of the exclusive handlers. */
	protected PayloadHandler m_defaultPayloadHandler;
	
	/**
	 * Constructs a new BasicNPPacketHandler and does not associate an
	 * output stream, band names or monitor.
	 **/
	public BasicNPPacketHandler() {
		// nothing more to do
	}
	/**
	 * Constructs a new BasicNPPacketHandler without a monitor.
	 * @param outStream the output stream to write output to
	 **/
	public BasicNPPacketHandler(OutputStream outStream) {
		setOutputStream(outStream);
	}
	/**
	 * Constructs a new BasicNPPacketHandler with the given band names
	 * and output stream.
	 * @param bands	A Collection of band names (channels) which this
	 * 				handler will process
	 * @param outStream the output stream to write out data to
	 **/
	public BasicNPPacketHandler(Collection bands, OutputStream outStream) {
		super(bands);
		setOutputStream(outStream);
	}
	/**
	 * Constructs a new BasicNPPacketHandler but does not associate an
	 * output stream.
	 * @param bands	A Collection of band names (channels) which this
	 * 				handler will process
	 **/
	public BasicNPPacketHandler(Collection bands) {
		super(bands);
	}	
	
	/**
	 * The cast holds because setOutputStream always wraps the stream in a DataOutputStream. The
	 * count covers only bytes written through that wrapper, and DataOutputStream.size() stops at
	 * Integer.MAX_VALUE.
	 */
	public int getNumBytesWritten() {
		if (m_outStream == null) {
			return 0;
		}
		else {
			return ((DataOutputStream)m_outStream).size();
		}
	}
	
	/**
	 * Sets the output stream to write to.  
	 * @param stream	the stream to write to
	 **/		
	public void setOutputStream(OutputStream stream) {
		// Each call makes a new DataOutputStream, so the byte count restarts at zero. Every
		// registered handler, the default included, is then pointed at the same wrapper.
		Iterator payloadIter = m_payloadHandlers.values().iterator();
		m_outStream = new DataOutputStream(stream);
		while (payloadIter.hasNext()) {
			PayloadHandler handler = (PayloadHandler)payloadIter.next();
			handler.setOutputStream(m_outStream);
		}
		if (m_defaultPayloadHandler != null) {
			m_defaultPayloadHandler.setOutputStream(m_outStream);
		}
	}
	protected OutputStream getOutputStream() {
		return m_outStream;
	}
	
	/**
	 * Associates a PayloadHandler with this NPPacketHandler.  If
	 * the PayloadHandler specifies payload names,
	 * then it will be used only for those payload names.
	 * In this case, the designated PayloadHandler effectively "owns"
	 * that payload name.  If ownership of two different payload names
	 * is requested for two different PayloadHandlers, then the last
	 * one will win.
	 * If the PayloadHandler does not specify payload names, then
	 * the handler is treated as a default handler and any payloads
	 * which are not handled already are passed onto it.  Only one handler
	 * can be registered as the default handler for the packet handler.
	 * @param payloadHandler	the payload handler to register
	 **/
	public void addPayloadHandler(PayloadHandler payloadHandler) {
		// A handler added after setOutputStream gets the current stream here. One added before
		// gets it when setOutputStream is called.
		if (m_outStream != null) {
			payloadHandler.setOutputStream(m_outStream);
		}
		// explicitly handler specific payload names 
		if (payloadHandler.getPayloadNames() != null &&
				payloadHandler.getPayloadNames().length > 0) {
			// Each name maps to this handler, and a name owned by another handler is taken over. A
			// handler registered under n names appears n times in m_payloadHandlers.values(); the
			// init, finish and startNextPayloadName loops still reach each handler once.
			for (int iPayloadName=0; iPayloadName<payloadHandler.getPayloadNames().length; iPayloadName++) {
				m_payloadHandlers.put(payloadHandler.getPayloadNames()[iPayloadName], payloadHandler);
			}
		}
		// not handler specific.  Register this as the default handler for
		// handlers which are not specific.
		else {
			// A handler with no names replaces any earlier default handler.
			m_defaultPayloadHandler = payloadHandler;
		}
	}
	/**
	 * Clean everything up
	 **/
	public void finish() {
		super.finish();
		// Payload handlers finish before the stream is flushed, so their last output is in the
		// flush and in the byte count logged below.
		Iterator payloadIter = new LinkedHashSet(m_payloadHandlers.values()).iterator();
		while (payloadIter.hasNext()) {
			PayloadHandler handler = (PayloadHandler)payloadIter.next();
			handler.finish();
		}
		if (m_defaultPayloadHandler != null) {
			m_defaultPayloadHandler.finish();
		}
		
		if (m_outStream != null) {
			try {
				m_outStream.flush();
			}
			catch (IOException ex) {
				Log.warning(this, 98, "Could not flush output stream", ex);
			}
		}
		
		if (Log.isVerbose()) {
			Log.verbose(this, 99, "Packet Handler complete. " +
				getNumBytesWritten() + " bytes written to stream.");
		}
	}
	
	/**
	 * Checks if this packet handler is done.  It is done if all the handlers
	 * registered with this class are done.
	 **/
	public boolean isDone() {
		// Returns true when every named handler and the default handler are done, and also when no
		// handlers are registered.
		Iterator payloadIter = m_payloadHandlers.values().iterator();
		while (payloadIter.hasNext()) {
			PayloadHandler handler = (PayloadHandler)payloadIter.next();
			if (!handler.isDone()) {
				return false;
			}
		}
		if (m_defaultPayloadHandler != null) {
			return m_defaultPayloadHandler.isDone();
		}
		else {
			return true;	
		}
	}	
	
	/**
	 * Delegates each payload to each appropriate payload handler.
	 * Payloads without a handler are ignored.
	 **/
	protected void processPacket(NPPacket packet) {
		// A packet with a null or empty payload list is ignored.
		if (packet.getPayloads() != null && packet.getPayloads().size() > 0) {
			Iterator packetPayloads = packet.getPayloads().iterator();
			while (packetPayloads.hasNext()) { // loop through all the payloads in a packet
				Payload payload = (Payload)packetPayloads.next();
				Token payloadName = payload.getName();
				// A payload whose named handler is done is dropped; it does not fall through to
				// the default handler.
				if (payloadName != null && 	// see if there is a handler for 
						m_payloadHandlers.containsKey(payloadName)) {
					// pass the payload onto the appropriate payload handler
					PayloadHandler handler = (PayloadHandler)m_payloadHandlers.get(payloadName);
					if (!handler.isDone()) {
						handler.processPayload(payload, packet);
					}
				}
				// if there isn't a specific payload handler for the payload name
				// then use a general payload handler if there is one defined.
				else if (m_defaultPayloadHandler != null && !m_defaultPayloadHandler.isDone()) {
					m_defaultPayloadHandler.processPayload(payload, packet);
				}
			}
		}
	}
	
	/**
	 * Initializes all of the payload handlers
	 */
	public void init() {
		// The level is checked first so the message is only built when verbose output is on.
		if (Log.isVerbose()) Log.verbose(this, 1, "Starting packet handler for " + 
				(getBandIds() == null ? 0 : getBandIds().size()));
		super.init();
		Iterator payloadIter = new LinkedHashSet(m_payloadHandlers.values()).iterator();
		while (payloadIter.hasNext()) {
			PayloadHandler handler = (PayloadHandler)payloadIter.next();
			handler.init();
		}
		if (m_defaultPayloadHandler != null) {
			m_defaultPayloadHandler.init();
		}
	}	

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#startNextBand()
	 */
	public void startNextBand() {
		// The base class resets duplicate tracking first, then each payload handler moves on to
		// its next payload name.
		super.startNextBand();
		Iterator payloadIter = new LinkedHashSet(m_payloadHandlers.values()).iterator();
		while (payloadIter.hasNext()) {
			PayloadHandler handler = (PayloadHandler)payloadIter.next();
			handler.startNextPayloadName();
		}
		if (m_defaultPayloadHandler != null) {
			m_defaultPayloadHandler.startNextPayloadName();
		}
	}

}
