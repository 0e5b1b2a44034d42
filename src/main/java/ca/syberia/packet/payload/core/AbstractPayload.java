package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.AbstractNpPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A payload of a packet: a payload header (see the version's {@link AbstractPayloadHeader}) and a
 * body whose format is the payload type's. A payload read from bytes keeps them and parses its
 * body only when asked; a payload whose content changes drops them and is written from its
 * fields. A body may be zipped, which an extension header with the zip content encoding marks.
 */
public abstract class AbstractPayload implements Payload
{
	/**
	 * Something that can tell, from a packet's bytes alone, how long a payload of a known layout
	 * lasts.
	 */
	public interface Structure
	{
		/**
		 * The time span, in nanoseconds, of the payload at offsetToPayload in guts.
		 */
		long getTimeSpan(ByteArray guts, int offsetToPayload);
	}

	private NmxHeader m_header;

	/**
	 * The bytes of this payload alone, from its size word to its end, or null.
	 */
	private ByteArray m_guts;

	private AbstractPayloadHeader m_payloadHeader;

	/**
	 * -1 means not known.
	 */
	private int m_size = -1;

	private byte[] m_zippedBodyBytes;
	private byte[] m_unzippedBodyBytes;

	/**
	 * Reads a payload from a stream positioned at its size word. The bytes are kept and parsed
	 * when needed.
	 */
	public AbstractPayload(NmxHeader header, DataInput stream)
		throws UnknownPayloadTypeException, IOException
	{
		m_header = header;
		AbstractPayloadHeader sizeReader = createPayloadHeader(this, stream);
		int size = sizeReader.getPayloadSize();
		if (size < 2)
			throw new NPException("Invalid payload size: " + size);
		byte[] buffer = new byte[size];
		BigEndian.writeShort(buffer, 0, (short) size);
		stream.readFully(buffer, 2, size - 2);
		setByteArray(new ByteArray(buffer));
		NmxField type = m_payloadHeader.readType();
		if (type == null || !type.equals(getType()))
			throw new UnknownPayloadTypeException(type == null ? "" : type.getString());
	}

	/**
	 * A new empty payload with the given name.
	 */
	public AbstractPayload(NmxHeader header, NmxField name)
	{
		m_header = header;
		m_payloadHeader = createPayloadHeader(this);
		m_payloadHeader.setName(name);
	}

	/**
	 * A payload over the bytes of the payload that starts at offsetToPayload in guts.
	 */
	public AbstractPayload(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		m_header = header;
		read(guts, offsetToPayload);
	}

	/**
	 * A payload under the given header holding a copy of another payload's bytes.
	 */
	public AbstractPayload(NmxHeader header, Payload payload)
		throws IOException
	{
		m_header = header;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		payload.write(stream);
		stream.close();
		setByteArray(new ByteArray(byteStream.toByteArray()));
	}

	/**
	 * The header of a payload read from a stream; it reads the size word.
	 */
	protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, DataInput stream)
		throws IOException;

	/**
	 * The header of a new payload.
	 */
	protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload);

	/**
	 * The header of a payload read from bytes.
	 */
	protected abstract AbstractPayloadHeader createPayloadHeader(AbstractPayload payload, ByteArray buffer, int offsetToPayload);

	/**
	 * Reads the body, whose size is given, from a stream positioned at it.
	 */
	public abstract void loadBody(DataInputStream stream, int bodySize)
		throws IOException;

	/**
	 * Writes the body alone.
	 */
	public abstract void writeBody(DataOutput stream)
		throws IOException;

	/**
	 * The byte size of the body, unzipped.
	 */
	public abstract int sizeBody();

	public abstract NmxField getType();

	public abstract long getEndTime();

	private void read(ByteArray guts, int offsetToPayload)
	{
		int size = createPayloadHeader(this, guts, offsetToPayload).getPayloadSize();
		setByteArray(new ByteArray(guts, offsetToPayload, size));
	}

	private void setByteArray(ByteArray guts)
	{
		m_guts = guts;
		m_size = guts.getLength();
		m_payloadHeader = createPayloadHeader(this, guts, 0);
		m_zippedBodyBytes = null;
		m_unzippedBodyBytes = null;
	}

	/**
	 * Reuses this payload for the payload of the same size at offsetToPayload in guts.
	 */
	public void reset(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		int size = createPayloadHeader(this, guts, offsetToPayload).getPayloadSize();
		if (m_guts == null || size != m_size)
			throw new NPException("New Payload is different size then current Payload.");
		m_header = header;
		m_guts.setArray(guts, offsetToPayload, size);
		m_payloadHeader.reset(m_guts, 0);
		m_zippedBodyBytes = null;
		m_unzippedBodyBytes = null;
	}

	public NmxHeader getHeader()
	{
		return m_header;
	}

	protected AbstractPayloadHeader getPayloadHeader()
	{
		return m_payloadHeader;
	}

	public ByteArray getByteArray()
	{
		return m_guts;
	}

	public boolean hasByteArray()
	{
		return m_guts != null;
	}

	/**
	 * Drops the bytes, keeping the header fields read from them, so that the payload is written
	 * from its fields. The body must have been loaded by the caller.
	 */
	protected void resetByteArray()
	{
		m_payloadHeader.resetByteArray();
		m_guts = null;
		m_size = -1;
		m_zippedBodyBytes = null;
	}

	/**
	 * Call after changing the content: the bytes and the sizes computed from them are dropped.
	 */
	public void payloadChanged()
	{
		resetByteArray();
		m_unzippedBodyBytes = null;
	}

	/**
	 * The type as the bytes hold it.
	 */
	protected NmxField readType()
	{
		return m_payloadHeader.readType();
	}

	public NmxField getName()
	{
		return m_payloadHeader.getName();
	}

	public void setName(NmxField name)
	{
		loadForChange();
		m_payloadHeader.setName(name);
		payloadChanged();
	}

	public List getExtHeaders()
	{
		return m_payloadHeader.getExtHeaders();
	}

	public void addExtensionHeader(ExtensionHeader header)
	{
		loadForChange();
		m_payloadHeader.addExtensionHeader(header);
		payloadChanged();
	}

	/**
	 * Parses the body before the bytes go, so that it survives them.
	 */
	private void loadForChange()
	{
		if (!hasByteArray())
			return;
		try {
			load();
		}
		catch (IOException e) {
			throw new NPException("Could not load payload", e);
		}
	}

	/**
	 * Parses the body from the bytes, after checking the header fields; does nothing for a
	 * payload without bytes. The header goes on reading its fields from the bytes.
	 */
	public void load()
		throws IOException, UnknownPayloadTypeException
	{
		if (m_guts == null)
			return;
		DataInputStream stream = new DataInputStream(m_guts.getInputStream());
		AbstractPayloadHeader header = createPayloadHeader(this, stream);
		int headerSize = 2 + header.loadHeader(stream);
		int bodySize = header.getPayloadSize() - headerSize;
		DataInputStream bodyStream = stream;
		if (isZipped()) {
			byte[] zipped = new byte[bodySize];
			stream.readFully(zipped);
			m_zippedBodyBytes = zipped;
			byte[] unzipped = getUnzippedBodyBytes();
			bodySize = unzipped.length;
			bodyStream = new DataInputStream(new ByteArrayInputStream(unzipped));
		}
		try {
			loadBody(bodyStream, bodySize);
		}
		catch (EOFException e) {
			throw new NPException("Expected payload " + getType() + " body size: " + bodySize, e);
		}
	}

	/**
	 * The unzipped body, read from the bytes.
	 */
	protected DataInputStream getBodyStream()
	{
		if (isZipped())
			return new DataInputStream(new ByteArrayInputStream(getUnzippedBodyBytes()));
		int offsetToBody = m_payloadHeader.getPayloadHeaderSize();
		return new DataInputStream(m_guts.getInputStream(offsetToBody, m_guts.getLength() - offsetToBody));
	}

	/**
	 * Writes the payload, from its bytes when it has them.
	 */
	public void write(DataOutput stream)
		throws IOException
	{
		if (m_guts != null) {
			m_guts.write(stream);
			return;
		}
		m_payloadHeader.write(size(), stream);
		if (isZipped())
			stream.write(getZippedBodyBytes());
		else
			writeBody(stream);
	}

	/**
	 * The byte size of the whole payload: header and body as written.
	 */
	public int size()
	{
		if (m_size < 0) {
			if (m_guts != null) {
				m_size = m_guts.getLength();
			}
			else {
				int bodySize = isZipped() ? getZippedBodyBytes().length : sizeBody();
				m_size = m_payloadHeader.calculateHeaderSize(bodySize) + bodySize;
			}
		}
		return m_size;
	}

	/**
	 * True if an extension header marks the body as zipped.
	 */
	protected boolean isZipped()
	{
		for (Iterator it = getExtHeaders().iterator(); it.hasNext(); ) {
			ExtensionHeader header = (ExtensionHeader) it.next();
			if (PredefinedTokens.NMX_TERMS_CONTENT_ENCODING.equals(header.getPredicateField())
				&& PredefinedTokens.NMX_CONTENT_ENCODING_ZIP.equals(header.getObjectField()))
				return true;
		}
		return false;
	}

	/**
	 * Marks the body to be zipped when written.
	 */
	public void setZipped()
	{
		if (isZipped())
			return;
		addExtensionHeader(new ExtensionHeader(getHeader(),
			new Triple(PredefinedTokens.NMX_TERMS_CONTENT_ENCODING, PredefinedTokens.NMX_CONTENT_ENCODING_ZIP, false)));
	}

	private byte[] getZippedBodyBytes()
	{
		if (m_zippedBodyBytes == null) {
			try {
				if (m_guts == null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(bytes);
					zip.putNextEntry(new ZipEntry("zip"));
					DataOutputStream bodyStream = new DataOutputStream(zip);
					writeBody(bodyStream);
					bodyStream.flush();
					zip.closeEntry();
					zip.close();
					m_zippedBodyBytes = bytes.toByteArray();
				}
				else {
					int offsetToBody = m_payloadHeader.getPayloadHeaderSize();
					m_zippedBodyBytes = m_guts.get(offsetToBody, m_guts.getLength());
				}
			}
			catch (IOException e) {
				Log.error(this, 1, "Could not zip payload bytes.", e);
				return new byte[0];
			}
		}
		return m_zippedBodyBytes;
	}

	private byte[] getUnzippedBodyBytes()
	{
		if (m_unzippedBodyBytes == null) {
			try {
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(getZippedBodyBytes()));
				zip.getNextEntry();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = zip.read(buffer)) > 0)
					out.write(buffer, 0, count);
				zip.close();
				m_unzippedBodyBytes = out.toByteArray();
			}
			catch (IOException e) {
				Log.error(this, 1, "Could not unzip payload bytes.", e);
				throw new NPException("Could not unzip payload bytes.", e);
			}
		}
		return m_unzippedBodyBytes;
	}

	/**
	 * The time of the packet the payload is in, in nanoseconds since the epoch, or -1 without a
	 * header.
	 */
	public long getTime()
	{
		return m_header == null ? -1 : m_header.getTime();
	}

	/**
	 * The location of the packet the payload is in, as a position whose altitude is unknown
	 * unless the header holds one.
	 */
	public Position getPosition()
	{
		return AbstractNpPacket.toPosition((m_header instanceof NpHeader) ? ((NpHeader) m_header).getLocation() : null);
	}

	/**
	 * Payloads are equal when their times, names, types and extension headers are.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Payload))
			return false;
		Payload that = (Payload) obj;
		return getTime() == that.getTime()
			&& EqualsHelper.equalsCheckingNull(getName(), that.getName())
			&& EqualsHelper.equalsCheckingNull(getType(), that.getType())
			&& getExtHeaders().equals(that.getExtHeaders());
	}

	public int hashCode()
	{
		NmxField type = getType();
		return type == null ? 0 : type.hashCode();
	}

	public String toString()
	{
		return getName() + " " + getType();
	}
}
