package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.util.ByteArray;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A generic interface for all payloads.
 *
 */
public interface Payload {
	/**
	 * Gets the type of the payload.
	 *
	 * @return Type as an <code>NmxField</code>.
	 */
	NmxField getType();

	/**
	 * Gets the name of the payload.
	 *
	 * @return Name as an <code>NmxField</code>.
	 */
	NmxField getName();

	/**
	 * Adds an Extension Header to the payload.
	 *
	 * @param header ExtensionHeader to add to the payload.
	 */
	void addExtensionHeader(ExtensionHeader header);

	/**
	 * Gets the list of Extension Headers.
	 *
	 * @return List of ExtensionHeaders.
	 */
	List getExtHeaders();

	/**
	 * Writes the payload to a <code>DataOutput</code> stream in binary format.
	 *
	 * @param stream <code>DataOutput</code> stream to which payload will be written.
	 */
	void write(DataOutput stream) throws IOException;

	/**
	 * Returns the overall size of the payload.
	 *
	 * @return The current size in bytes of the payload header with body format
	 */
	int size();

	/**
	 * This is the header the payload belongs to. Payload constructors keep a reference to it so
	 * that changes can be propagated through.
	 */
	NmxHeader getHeader();

	/**
	 * Call this after changing a payload's content. Implementations clear cached forms, such as
	 * the rendered turtle string, before notifying the superclass.
	 */
	void payloadChanged();

	ByteArray getByteArray();
	
	/**
	 * Returns true if this payload is backed by a ByteArray.
	 */
	boolean hasByteArray();
	
	void setZipped();
	
	long getTime();

	/**
	 * The implementations shown return getTime here, so a payload covers a single instant.
	 */
	long getEndTime();

	/**
	 * Where the data of the payload's packet was recorded.
	 */
	Position getPosition();
}
