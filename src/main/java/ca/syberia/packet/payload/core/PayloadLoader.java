package ca.syberia.packet.payload.core;

import ca.syberia.packet.core.NmxHeader;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.IOException;

/**
 * Provides services for loading payloads.
 *
 */
public interface PayloadLoader {

	/**
	 * Loads a payload from a <code>DataInput</code> stream.
	 *
	 * @param parentHeader NmxHeader to which the payload belongs.
	 * @param stream       <code>DataInputStream</code> from which the payload will be
	 *                     loaded.
	 * @return The payload.
	 * @throws IOException If there is a problem reading the payload.
	 */
	Payload load(NmxHeader parentHeader, DataInput stream) throws IOException;

	/**
	 * Loads a payload from a byte array.
	 *
	 * @param parentHeader NmxHeader to which the payload belongs.
	 * @param buffer       Bytes from which the payload will be loaded.
	 * @return The payload.
	 * @throws IOException If there is a problem reading the payload.
	 */
	Payload load(NmxHeader parentHeader, byte[] buffer) throws IOException;

	/**
	 * Loads a payload from a region of byte array.
	 *
	 * @param parentHeader  NmxHeader to which the payload belongs.
	 * @param ba             ByteArray from which the payload will be loaded.
	 * @param offsetToPayload The offset of the payload within the ByteArray.
	 * @return The payload.
	 * @throws IOException If there is a problem reading the payload.
	 */
	Payload load(NmxHeader parentHeader, ByteArray ba, int offsetToPayload) throws IOException;

}
