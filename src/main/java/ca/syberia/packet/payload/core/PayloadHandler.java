/*
 * Base for payload handlers, which subclasses give payload names and a processPayload body. init
 * and finish switch a state string between processing and stopped, and call the startProcessing
 * and finishProcessing hooks only when the state actually changes. setOutputStream wraps the
 * stream in a writer, which finishProcessing flushes.
 */
package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * A PayloadHandler is called whenever a payload with the
 * names given in getPayloadNames() is encountered.
 *
 */
public abstract class PayloadHandler {

	protected static final String PROCESSING = "processing";

	protected static final String STOPPED = "stopped";

	protected NmxField[] payloadNames;

	protected OutputStream outStream;

	/**
	 * Starting stopped means a finish before any init does nothing.
	 */
	protected String state = STOPPED;

	protected OutputStreamWriter writer;

	public abstract void processPayload(Payload payload, NPPacket packet);

	public NmxField[] getPayloadNames() {
		return payloadNames;
	}

	public void setOutputStream(OutputStream out) {
		outStream = out;
		// No charset is given, so the writer uses the platform default.
		writer = new OutputStreamWriter(out);
	}

	protected OutputStream getOutStream() {
		return outStream;
	}

	protected OutputStreamWriter getWriter() {
		return writer;
	}

	public void finish() {
		// A second finish in a row skips finishProcessing.
		if (state.equals(STOPPED)) {
			return;
		}

		finishProcessing();
		state = STOPPED;
	}

	/**
	 * Reports whether the data for a given handler
	 * is complete.
	 *
	 * @return True if finished
	 */
	public boolean isDone() {
		return false;
	}

	public void init() {
		if (state.equals(PROCESSING)) {
			return;
		}

		startProcessing();
		state = PROCESSING;
	}

	public void startNextPayloadName() {

	}

	protected void startProcessing() {

	}

	protected void finishProcessing() {
		if (writer != null) {
			try {
				writer.flush();
			}
			catch (IOException e) {
				// A flush failure is only logged, so finish still sets the state to stopped.
				Log.report(this, 0, 3, "Problem flushing the output writer: "+e);
			}
		}
	}
}
