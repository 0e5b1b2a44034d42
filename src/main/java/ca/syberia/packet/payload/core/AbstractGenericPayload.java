package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class can represent any payload
 * given the Name and Type information. There
 * is no specific indication in the payload
 * binary data about the name and type, however
 * these are useful pieces of information for
 * identifying the information a payload contains.
 *
 */
public abstract class AbstractGenericPayload extends AbstractPayload {

	/**
	 * Holds the data that this payload contains.
	 */
	private byte[] m_data;

	/**
	 * This is used to store the type of the payload.
	 */
	private NmxField m_type;

	/**
	 * Constructs a new <code>AbstractGenericPayload</code> reading from a
	 * <code>DataInput</code> stream.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param stream Where to read the NmxField from.
	 */
	public AbstractGenericPayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	/**
	 * Constructs a new <code>AbstractGenericPayload</code> from a block of
	 * bytes which represents a valid NmxPayloadHeader.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param buffer The bytes to read the payload from.
	 */
	public AbstractGenericPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Constructs a new <code>AbstractGenericPayload</code> with a given name.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param name The name for this payload
	 */
	public AbstractGenericPayload(NmxHeader header, NmxField name) {
		super(header, name);
	}

	/**
	 * Constructs a new <code>AbstractGenericPayload</code> backed by a byte array.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param guts The bytes holding this payload.
	 * @param offsetToPayload The offset of this payload within the bytes.
	 */
	public AbstractGenericPayload(NmxHeader header, ByteArray guts, int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

    /**
     * Generic payloads carry no triples. A new empty list is returned on every call, so changing
     * it has no effect on the payload.
     */
    public java.util.List getTriples() {
        return new ArrayList(0);
    }

	/**
	 * Reads the remainder of the payload directly into an array
	 * of bytes. This assumes that the beginning has already been
	 * parsed and includes name and type.
	 *
	 * @param stream Where to read in data from.
	 * @param bodySize The size of the body that should be read in.
	 */
	public void loadBody(DataInputStream stream, int bodySize) throws IOException {
		// The whole body is read into a new array that replaces any earlier data. readFully throws
		// EOFException if the stream holds fewer than bodySize bytes, and a negative bodySize
		// fails when the array is created.
		m_data = new byte[bodySize];
		stream.readFully(m_data);
	}

	/**
	 * Writes only the data that is in the byte array
	 * given.
	 *
	 * @param stream Where to put the data.
	 */
	public void writeBody(DataOutput stream) throws IOException {
		// When no data is set, nothing is written. This matches sizeBody returning 0, so the
		// reported size and the bytes written stay equal.
		if (m_data != null) {
			stream.write(m_data);
		}
	}

	/**
	 * Gets the data as an array of bytes.
	 *
	 * @return The currently held data
	 */
	public byte[] getData() {
		// Data is loaded lazily, and only for payloads backed by a byte array. Any load failure
		// comes back as an unchecked NPException. A payload built from a name alone returns null
		// until setData is called.
		if (m_data == null && hasByteArray()) {
			try {
				load();
			}
			catch (Exception e) {
				throw new NPException("Could not load generic data!", e);
			}
		}
		return m_data;
	}

	/**
	 * Sets the data to a given array of bytes.
	 *
	 * @param data The data to set.
	 */
	public void setData(byte[] data) {
		// The array is kept by reference, not copied, so later changes by the caller appear in
		// what writeBody writes.
		m_data = data;
	}

	/**
	 * Sets the data to a copy of the bytes in the given window.
	 *
	 * @param data The data to set.
	 */
	public void setData(ByteArray data) {
		setData(data.toArray());
	}

	/**
	 * Finds out how large the body of the payload is.
	 * This calculated by finding the length of the
	 * bytes in the payload.
	 *
	 * @return the number of bytes in the body
	 */
	public int sizeBody() {
		if (m_data == null) {
			return 0;
		}
		return m_data.length;
	}

	/**
	 * The end time of the payload which is just the timestamp.
	 *
	 * @return The timestamp.
	 */
	public long getEndTime() {
		return getTime();
	}

	/**
	 * Gets the type of the payload.
	 *
	 * @return The type
	 */
	public NmxField getType() {
		// The type is read from the byte array on first use. Otherwise it stays null until setType
		// is called.
		if (m_type == null && hasByteArray()) {
			setType(readType());
		}
		return m_type;
	}

	/**
	 * Sets the type of the payload.
	 *
	 * @param type The type
	 */
	public void setType(NmxField type) {
		m_type = type;
	}

	/**
	 * Checks for equality between payloads.
	 *
	 * @param obj The object to compare to
	 * @return true if the data bytes and payload header equals those of this object
	 */
	public boolean equals(Object obj) {
		// Payloads are equal when super.equals holds and the data bytes match. Both data arrays
		// null also counts as equal. m_type is not compared, and getData may trigger a load that
		// throws NPException.
		if (!(obj instanceof AbstractGenericPayload)) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		AbstractGenericPayload pay = (AbstractGenericPayload)obj;
		if (pay.getData() == null && getData() != null) {
			return false;
		}
		if (pay.getData() != null && getData() == null) {
			return false;
		}
		if (pay.getData() == null && getData() == null) {
			return true;
		}
		// The lengths are checked first so that the loop below can never index past the end of
		// payData.
		if (pay.getData().length != getData().length) {
			return false;
		}
		byte[] payData = pay.getData();
		byte[] myData = getData();
		for (int i = 0; i < myData.length; i++) {
			if (myData[i] != payData[i]) {
				return false;
			}
		}
		return true;
	}
}
