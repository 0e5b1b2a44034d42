package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.ExtensionHeaderBlock;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The header that starts every payload: its size, name, type and extension headers. A header is
 * either backed by the payload's bytes, whose fields it reads on demand, or built from fields. The
 * layout is the subclass's; this class keeps the values and the extension header block, which is
 * an unsigned 16-bit byte count followed by the extension headers.
 */
public abstract class AbstractPayloadHeader
{
	private final Payload m_payload;

	/**
	 * The payload's bytes and the offset of the payload in them, or null once the header is built
	 * from fields.
	 */
	private ByteArray m_guts;
	private int m_offsetToPayload;

	private NmxField m_name;

	/**
	 * Null until read from the bytes or first changed.
	 */
	private List m_extHeaders;

	/**
	 * -1 means not known: the value is then read from the bytes or computed from the fields.
	 */
	private int m_extHdrBlkSize = -1;
	private int m_payloadSize = -1;
	private int m_payloadHeaderSize = -1;

	/**
	 * A header built from fields.
	 */
	protected AbstractPayloadHeader(Payload payload)
	{
		m_payload = payload;
	}

	/**
	 * A header reading its fields from the payload that starts at offsetToPayload in guts.
	 */
	protected AbstractPayloadHeader(Payload payload, ByteArray guts, int offsetToPayload)
	{
		m_payload = payload;
		m_guts = guts;
		m_offsetToPayload = offsetToPayload;
	}

	/**
	 * Reads the fields that follow the size word from a stream positioned just after it.
	 *
	 * @return the number of bytes read
	 */
	protected abstract int loadHeader(DataInput stream)
		throws IOException;

	/**
	 * The byte size of the header of the payload at payloadOffset in guts.
	 */
	protected abstract int getPayloadHeaderSize(ByteArray guts, int payloadOffset);

	/**
	 * The byte size this header takes when written from its fields.
	 */
	protected abstract int calculateHeaderSize(int bodySize);

	/**
	 * The byte size of the whole payload at payloadOffset in guts.
	 */
	protected abstract int getSize(ByteArray guts, int payloadOffset);

	protected abstract NmxField getName(ByteArray guts, int payloadOffset);

	protected abstract NmxField getType(ByteArray guts, int payloadOffset);

	/**
	 * Writes the header from its fields, for a payload of payloadSize bytes in all.
	 */
	protected abstract void writePayloadHeader(int payloadSize, DataOutput stream)
		throws IOException;

	/**
	 * The offset in guts of the extension header block's size word, for the payload at offset.
	 */
	protected abstract int getOffsetToExtensionHeaderBlock(ByteArray guts, int offset);

	public Payload getPayload()
	{
		return m_payload;
	}

	protected boolean hasByteArray()
	{
		return m_guts != null;
	}

	/**
	 * Copies the name and the extension headers out of the bytes, then stops reading from them.
	 */
	public void resetByteArray()
	{
		if (m_guts == null)
			return;
		getName();
		getExtHeaders();
		getExtensionHeaderBlockSize();
		m_guts = null;
		m_payloadSize = -1;
		m_payloadHeaderSize = -1;
	}

	/**
	 * Rebinds the header to another payload of the same layout.
	 */
	public void reset(ByteArray guts, int offsetToPayload)
	{
		m_guts = guts;
		m_offsetToPayload = offsetToPayload;
		m_name = null;
		m_extHeaders = null;
		m_extHdrBlkSize = -1;
		m_payloadSize = -1;
		m_payloadHeaderSize = -1;
	}

	/**
	 * The payload name. A tokenized name that its own tokens cannot resolve is resolved with the
	 * packet's token dictionary.
	 */
	public NmxField getName()
	{
		if (m_name == null && m_guts != null) {
			NmxField name = getName(m_guts, m_offsetToPayload);
			if (name != null && !name.isStringReady() && name.isTokenReady()) {
				name.setTokens(null);
				NmxHeader header = m_payload.getHeader();
				if (!name.isStringReady() && header != null)
					name.setTokens(header.getTokens());
			}
			m_name = name;
		}
		return m_name;
	}

	public void setName(NmxField name)
	{
		resetByteArray();
		m_name = name;
		m_payloadHeaderSize = -1;
	}

	/**
	 * The type of the payload, which is its class's.
	 */
	public NmxField getType()
	{
		return m_payload.getType();
	}

	/**
	 * The type read from the bytes.
	 */
	public NmxField readType()
	{
		if (m_guts == null)
			return getType();
		return getType(m_guts, m_offsetToPayload);
	}

	/**
	 * Checks that a type read from the bytes is the type of this payload.
	 */
	protected void verifyType(NmxField type)
		throws UnknownPayloadTypeException
	{
		if (type == null || !type.equals(getType()))
			throw new UnknownPayloadTypeException(type == null ? "" : type.getString());
	}

	/**
	 * The byte size of the whole payload as the header records it, or -1 when unknown.
	 */
	public int getPayloadSize()
	{
		if (m_payloadSize < 0 && m_guts != null)
			m_payloadSize = getSize(m_guts, m_offsetToPayload);
		return m_payloadSize;
	}

	protected void setPayloadSize(int size)
	{
		m_payloadSize = size;
	}

	/**
	 * The byte size of this header: what a stream read of it records, else what the bytes hold,
	 * else what writing it from its fields takes.
	 */
	public int getPayloadHeaderSize()
	{
		if (m_payloadHeaderSize < 0) {
			if (m_guts != null)
				return getPayloadHeaderSize(m_guts, m_offsetToPayload);
			return calculateHeaderSize(-1);
		}
		return m_payloadHeaderSize;
	}

	protected void setPayloadHeaderSize(int size)
	{
		m_payloadHeaderSize = size;
	}

	/**
	 * The extension headers of the payload, in order. Never null.
	 */
	public synchronized List getExtHeaders()
	{
		if (m_extHeaders == null) {
			if (m_guts == null)
				return new ArrayList(0);
			m_extHeaders = readExtHeaders();
		}
		return m_extHeaders;
	}

	private List readExtHeaders()
	{
		int offsetToSize = getOffsetToExtensionHeaderBlock(m_guts, m_offsetToPayload);
		int blockSize = BigEndian.readUShort(m_guts, offsetToSize);
		DataInputStream stream = new DataInputStream(m_guts.getInputStream(offsetToSize + 2, blockSize));
		try {
			return new ExtensionHeaderBlock(m_payload.getHeader(), stream, blockSize).getExtHeaders();
		}
		catch (IOException e) {
			throw new NPException("Could not read payload extension headers", e);
		}
	}

	/**
	 * The byte size of the extension headers, not counting the block size word.
	 */
	public int getExtensionHeaderBlockSize()
	{
		if (m_extHdrBlkSize < 0) {
			if (m_extHeaders == null && m_guts != null) {
				m_extHdrBlkSize = BigEndian.readUShort(m_guts,
					getOffsetToExtensionHeaderBlock(m_guts, m_offsetToPayload));
			}
			else {
				int size = 0;
				for (Iterator it = getExtHeaders().iterator(); it.hasNext(); )
					size += ((ExtensionHeader) it.next()).size();
				m_extHdrBlkSize = size;
			}
		}
		return m_extHdrBlkSize;
	}

	/**
	 * Adds to the block size a header just added; a size not yet known stays unknown.
	 */
	protected void incrementExtHdrBlkSize(int size)
	{
		if (m_extHdrBlkSize > -1)
			m_extHdrBlkSize += size;
	}

	/**
	 * Adds an extension header to the list, reading those in the bytes first.
	 */
	protected void addExtensionHdrNoReset(ExtensionHeader header)
	{
		if (m_extHeaders == null)
			m_extHeaders = (m_guts == null) ? new ArrayList() : readExtHeaders();
		m_extHeaders.add(header);
	}

	/**
	 * Adds an extension header; the header is built from fields from then on.
	 */
	public void addExtensionHeader(ExtensionHeader header)
	{
		resetByteArray();
		addExtensionHdrNoReset(header);
		m_extHdrBlkSize = -1;
		m_payloadHeaderSize = -1;
	}

	/**
	 * Reads the block size word and the extension headers after it.
	 *
	 * @return the number of bytes read, the size word included
	 */
	protected int loadExtensionHeaderBlock(DataInput stream)
		throws IOException
	{
		int blockSize = stream.readUnsignedShort();
		ExtensionHeaderBlock block = new ExtensionHeaderBlock(m_payload.getHeader(), stream, blockSize);
		m_extHeaders = block.getExtHeaders();
		m_extHdrBlkSize = blockSize;
		return block.getByteSize() + 2;
	}

	/**
	 * Writes the block size word and the extension headers.
	 */
	protected void writeExtensionHeaders(DataOutput stream)
		throws IOException
	{
		stream.writeShort(getExtensionHeaderBlockSize());
		for (Iterator it = getExtHeaders().iterator(); it.hasNext(); )
			((ExtensionHeader) it.next()).write(stream);
	}

	/**
	 * Writes the header for a payload of payloadSize bytes.
	 */
	public void write(int payloadSize, DataOutput stream)
		throws IOException
	{
		writePayloadHeader(payloadSize, stream);
	}
}
