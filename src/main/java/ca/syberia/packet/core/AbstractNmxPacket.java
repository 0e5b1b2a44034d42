package ca.syberia.packet.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.payload.core.AbstractPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.AbstractTokenDictionaryPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A packet is held as raw bytes, and its payloads are parsed from them lazily. Adding a payload
 * drops the bytes, and write rebuilds them from the header and the payloads.
 */
public abstract class AbstractNmxPacket implements NmxPacket
{
	/**
	 * The version word is at offset 0 and the size word at offset 2, each two bytes big-endian.
	 */
	public static final int OFFSET_TO_SIZE = 2;

	private ByteArray m_guts;
	private int m_headerSize = -1;
	private List m_payloads; //lazy
	private List m_payloadTypes; //lazy
	private List m_payloadNames; //lazy
	private int m_offsetToFirstPayload = -1;

	private int m_payloadsSize = -1;

	private TokenDictionary m_tokens;

	/**
	 * The type and name caches may exist only alongside the payload list, and they must have the
	 * same length as it.
	 */
	public boolean checkInvariants()
	{
		if (m_payloads == null && (m_payloadTypes != null || m_payloadNames != null))
			return false;
		if (m_payloadTypes != null && m_payloadTypes.size() != m_payloads.size())
			return false;
		if (m_payloadNames != null && m_payloadNames.size() != m_payloads.size())
			return false;
		return true;
	}

	protected AbstractNmxPacket()
	{
	}

	/**
	 * Instantiates a packet from an input stream, skipping the version word.
	 *
	 * @param	version	The version already read from the stream.
	 */
	protected AbstractNmxPacket(int version, DataInput stream)
		throws IOException
	{
		// getCurrentVersion runs during superclass construction, so subclasses must not rely on
		// their own fields in it.
		if (version != getCurrentVersion()) {
			throw new NPException(
				"Expected version: 0x"
				+ Integer.toHexString(getCurrentVersion())
				+ "("
				+ getStringFrom2Bytes(getCurrentVersion())
				+ ")"
				+ ", got: 0x"
				+ Integer.toHexString(version)
				+ "("
				+ getStringFrom2Bytes(version)
				+ ")"
			);
		}
		//  Instantiate the underlying array (reads packet size)
		byte[] buffer = createByteArray(stream);
		//  Write version as a 2-byte integer
        writeVersion(buffer, 0, getCurrentVersion());
		setByteArray(new ByteArray(buffer));
	}

	protected byte[] createByteArray(DataInput stream)
		throws IOException
	{
		// The size counts the whole packet, including the version and size words, so at least 4.
		// Example: size 20 reads 16 more bytes.
		int packetSize = stream.readUnsignedShort();
		if (packetSize < OFFSET_TO_SIZE + 2)
			throw new NPException("Invalid packet size: " + packetSize);
		byte[] buffer = new byte[packetSize];
		//  Fill in the rest of the array after the version and size words
		stream.readFully(buffer, OFFSET_TO_SIZE + 2, packetSize - (OFFSET_TO_SIZE + 2));
		//  Write size as a 2-byte integer
		writeSize(buffer, OFFSET_TO_SIZE, buffer.length);
		return buffer;
	}

	/**
	 * Constructs an AbstractNmxPacket from an input stream
	 * whose version has already been read.
	 */
	protected AbstractNmxPacket(int version, int packetSize, DataInput stream)
		throws IOException
	{
		if (version != getCurrentVersion()) {
			throw new NPException (
				"Expected version: " + getCurrentVersion()
				+ ", got: " + version);
		}
		// The stream is positioned just after the version, so packetSize - 2 bytes are read,
		// starting with the size word.
		if (packetSize < OFFSET_TO_SIZE)
			throw new NPException("Invalid packet size: " + packetSize);
		byte[] buffer = new byte[packetSize];
		//  write version as a 2-byte integer
        writeVersion(buffer, 0, version);
		//  skip the lead version (which was already read)
        stream.readFully(buffer, OFFSET_TO_SIZE, packetSize - OFFSET_TO_SIZE);
        setByteArray(new ByteArray(buffer));
	}

	/**
	 * Constructs an AbstractNmxPacket from a ByteArray.
	 */
	protected AbstractNmxPacket(ByteArray buffer, int packetIndex)
	{
		//  check version
		int version = readVersion(buffer, packetIndex);
		if (version != getCurrentVersion()) {
		    throw new NPException ("Found: " + version + ".  Expected: "
				+ getCurrentVersion());
		}
		
		int size = readSize(buffer, packetIndex);
		// The packet must fit in the bytes after packetIndex. Example: length 100 and index 40
		// allow a size up to 60.
		if (size > (buffer.getLength() - packetIndex))
			throw new NPException("Invalid packet size. Read "
				+ size + " but array size is " + buffer.getLength());
		setByteArray(new ByteArray(buffer, packetIndex, size));
	}

	/**
	 * Constructs an AbstractNmxPacket over a region of a ByteArray
	 * with a known version and size.
	 */
	public AbstractNmxPacket(int version, int packetSize, ByteArray buffer, int packetIndex)
	{
	    if (version != getCurrentVersion()) {
	        throw new NPException("Found: " + version + ".  Expected: "
	                + getCurrentVersion());
	    }
        // packetSize is used as given, so the caller must keep it within buffer.
        setByteArray(new ByteArray(buffer, packetIndex, packetSize));
	}

	/**
	 * Constructs an AbstractNmxPacket from a byte array.
	 */
	public AbstractNmxPacket(byte[] buffer, int start, int size)
	{
		setByteArray(new ByteArray(buffer, start, size));
		// getVersion reads from the wrapped bytes, so they must be set first.
		int version = getVersion();
		if (version != getCurrentVersion()) {
			//  Removes array before throwing
			resetByteArray();
		    throw new NPException("Found: " + version + ".  Expected: "
				+ getCurrentVersion());
		}
	}

	/**
	 * Copy constructor. Writes the given packet out and
	 * keeps the resulting bytes.
	 */
	public AbstractNmxPacket(NmxPacket packet)
	{
		// The copy serializes the source packet, so its payloads are parsed again from the new
		// bytes.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		try {
			packet.write(stream);
			stream.close();
		}
		catch (IOException e) {
			throw new NPException("Could not clone packet!");
		}
		byte[] bytes = byteStream.toByteArray();
		setByteArray(new ByteArray(bytes, 0, bytes.length));
	}

	protected abstract int getCurrentVersion();

	/**
	 * Returns the size of this packet, computed from the ByteArray.
	 */
	protected abstract int readSize(ByteArray buffer, int packetIndex);

	/**
	 * Returns the underlying ByteArray for this packet,
	 * or null if it has been reset.
	 */
	public final ByteArray getByteArray()
	{
		return m_guts;
	}

	protected final void setByteArray(ByteArray guts)
	{
		m_guts = guts;
	}


	protected final void resetByteArray()
	{
		m_guts = null;
	}

	/**
	 * Returns the version of this packet.
	 */
	protected abstract int getVersion();

	/**
     * Returns the meta packet associated with this data packet,
     * possibly null.
     */
	protected abstract NPPacket getMetaPacket();

	/**
	 * Returns all the TripleElts inside the RDFPayload
	 * and also from the meta packet with this packet.
	 * Never returns null.
	 */
	public TriplesBundle getTriples()
	{
		// The set drops duplicate triples from the payloads and the meta packet. getTriplesList
		// keeps duplicates and order.
		HashSet result = new HashSet();
		List payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
		addTriplesFromRdfPayloads(result, payloads);
		payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_TURTLE);
		addTriplesFromRdfPayloads(result, payloads);
		if (getMetaPacket() != null)
			result.addAll(getMetaPacket().getTriples().getTriples());
		return TriplesBundle.load(result);
	}

	/**
	 * Returns all the TripleElts inside the RDFPayload
	 * and also from the meta packet with this packet.
	 * Never returns null.
	 */
	public List getTriplesList()
	{
		List result = new ArrayList();
		List payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_BRDF);
		addTriplesFromRdfPayloads(result, payloads);
		payloads = getPayloadsByType(PredefinedTokens.MEDIA_TYPE_TURTLE);
		addTriplesFromRdfPayloads(result, payloads);
		if (getMetaPacket() != null)
			result.addAll(getMetaPacket().getTriples().getTriples());
		return result;
	}

	private void addTriplesFromRdfPayloads(
		Collection result, List payloads)
	{
		// getPayloadsByType returns null when nothing matches.
		if (payloads == null)
			return;
		RDFPayload payload;
		for (Iterator it = payloads.iterator(); it.hasNext(); ) {
			payload = (RDFPayload) it.next();
			result.addAll(payload.getTriples());
		}
	}

	/**
	 * Resets the end time of a packet
	 */
	protected abstract void resetEndTime();

    public synchronized List getTypes()
    {
        if (m_payloadTypes == null) {
            // This loads the payload list first. If there are no bytes and no payloads, an empty
            // list is returned and nothing is cached.
            getPayloads();
            if (m_payloads != null && m_payloadTypes == null) {
                List types = new ArrayList();
                for (Iterator it = getPayloads().iterator(); it.hasNext(); )
                    types.add(((Payload) it.next()).getType());
                m_payloadTypes = types;
            }
            if (m_payloadTypes == null) {
                return Collections.EMPTY_LIST;
            }
        }
        return m_payloadTypes;
    }

    public synchronized List getPayloadNames()
    {
        if (m_payloadNames == null) {
            getPayloads();
            if (m_payloads != null && m_payloadNames == null) {
                List names = new ArrayList();
                for (Iterator it = getPayloads().iterator(); it.hasNext(); )
                    names.add(((Payload) it.next()).getName());
                m_payloadNames = names;
            }
            if (m_payloadNames == null) {
                return Collections.EMPTY_LIST;
            }
        }
        return m_payloadNames;
    }

	/**
	 * Accesses all the payloads in this packet, in the order
	 * they appeared in the raw bytes.  Will never return null.
	 */
	public synchronized List getPayloads()
	{
		// Payloads are parsed once. Once the bytes are reset, only the payloads added since are
		// seen.
		if (m_payloads == null && getByteArray() != null) {
			loadPayloads();
		}
		if (m_payloads == null)
			return Collections.EMPTY_LIST;
		return m_payloads;
	}


	private synchronized void clearPayloads()
	{
		m_payloads = null;
		m_payloadTypes = null;
		m_payloadNames = null;
	}

	/**
	 *	Resets the state of this packet to what it would be on
	 *	construction. Only the payloads are affected.
	 */
	public synchronized void resetPayloads()
	{
	    //  optimization when there is only one payload
	    if (m_payloads != null && getByteArray() != null) {
			// A single payload is re-read in place from the bytes at the saved offset. Otherwise
			// the caches are dropped and parsed again on next access.
			if (getPayloads().size() == 1) {
				//  do not create a whole new list of payloads,
				//  just reset the single payload in place
				AbstractPayload payload = (AbstractPayload) getPayloads().get(0);
				payload.reset(getHeader(), getByteArray(), getOffsetToFirstPayload());
				
			}
			else {
				clearPayloads();
			}
		}	
	}

	public List getPayloadsByName(NmxField name)
	{
		// Returns null, not an empty list, when nothing matches.
		if (getPayloads() == null || getPayloads().size() == 0)
			return null;
		List result = new ArrayList();
		for (Iterator it = getPayloads().iterator(); it.hasNext(); ) {
			Payload pay = (Payload) it.next();
			if (pay.getName().equals(name))
				result.add(pay);
		}
		if (result.size() < 1)
			return null;
		return result;
	}

	public List getPayloadsByType(NmxField type)
	{
		if (getPayloads() == null || getPayloads().size() == 0)
			return null;
		List result = new ArrayList();
		for (Iterator it = getPayloads().iterator(); it.hasNext(); ) {
			Payload pay = (Payload) it.next();
			if (pay.getType().equals(type))
				result.add(pay);
		}
		if (result.size() < 1)
			return null;
		return result;
	}

	/**
	 * Returns true iff this packet contains multiple data payloads
	 */
	public boolean isMultiplexed()
	{
		// This counts name entries, not distinct names.
		return getPayloadNames().size() > 1;
	}

	/**
	 * Returns the size of this packet, computed from the ByteArray.
	 * If there is no ByteArray, then will return header size + payloads size.
	 */
	public synchronized int getSize()
	{
	    // After addPayload there are no bytes, so the size is the header size plus the summed
	    // payload sizes.
	    if (getByteArray() == null)
	        return getHeaderSize() + getPayloadsSize();
		return getByteArray().getLength();
	}

	public int getHeaderSize()
	{
		return getHeader().getSize();
	}

	public int getPayloadsSize()
	{
		// -1 means not yet computed. addPayload sets it back to -1.
		if (m_payloadsSize == -1) {
			m_payloadsSize = 0;
			if (getPayloads() != null) {
				for (Iterator it = getPayloads().iterator(); it.hasNext(); )
					m_payloadsSize += ((Payload) it.next()).size();
			}
		}
		return m_payloadsSize;
	}

	public TokenDictionary getTokens()
	{

		// A null result is not cached, so the lookup repeats on every call.
		if (m_tokens == null) {
			if (getMetaPacket() == null) {
				List tokenPayloads = getPayloadsByType(AbstractTokenDictionaryPayload.TYPE);
				AbstractTokenDictionaryPayload tokenPayload = null;
				if (tokenPayloads != null && !tokenPayloads.isEmpty())
					tokenPayload = (AbstractTokenDictionaryPayload) tokenPayloads.get(0);
				if (tokenPayload == null)
					m_tokens = null;
				else
					m_tokens = tokenPayload.getTokens();
			}
			else {
				m_tokens = getMetaPacket().getTokens();
			}

		}
		return m_tokens;
	}

	/**
	 * Adds a new payload to this packet.
	 * Resets the cached payloads size
	 * and sets the ByteArray to null.
	 *
	 * @param	payload	the new payload (ignored if null)
	 */
	public synchronized void addPayload(Payload payload)
	{
		if (payload == null)
			return;
		// The lists are filled from the bytes before resetByteArray drops them. After that they
		// could not be loaded.
		if (m_payloads == null) {
			getPayloads();
			if (m_payloads == null)
				m_payloads = new ArrayList();
		}
		if (m_payloadTypes == null) {
			getTypes(); //lazy build
			if (m_payloadTypes == null)
				m_payloadTypes = new ArrayList();
		}
		if (m_payloadNames == null) {
			getPayloadNames(); //lazy build
			if (m_payloadNames == null)
				m_payloadNames = new ArrayList();
		}
		// A payload equal to one already present is not added again, but the bytes and cached size
		// are still reset.
		if (! m_payloads.contains(payload)) {
			m_payloads.add(payload);
			m_payloadTypes.add(payload.getType());
			m_payloadNames.add(payload.getName());
		}
		resetByteArray();
		resetEndTime();
		m_payloadsSize = -1;
	}

	/**
	 * Reads all the payloads from the underlying byte buffer
	 * and loads them into the payload list.
	 * Only call this method if all payloads have not
	 * been previously loaded.
	 */
	private synchronized void loadPayloads()
	{
		if (getByteArray() == null)
			return;
		ArrayList result = new ArrayList();
		int offsetToPayload = getOffsetToFirstPayload();
		m_offsetToFirstPayload = offsetToPayload;
		// Bytes exist here, so this is their length.
		long packetSize = getSize();
		if (offsetToPayload > getByteArray().getLength())
			throw new NPException(
				"First payload is beyond end of packet: offset="
				+ offsetToPayload + " for packet length: "
				+ getSize());
		// m_payloads is assigned only after every payload parses, so a failed load leaves it null.
		m_payloads = null;
		m_payloadTypes = null;
		m_payloadNames = null;
		m_payloadsSize = -1;
		while (offsetToPayload < packetSize) {
				
			try {
				Payload payload = getPayloadFactory().load(
					getHeader(),
					getByteArray(),
					offsetToPayload);
				int size = payload.size();
				// A zero size would never advance the offset and would loop forever.
				if (size < 1)
					throw new NPException("Zero-length Payload found!");
				result.add(payload);
				offsetToPayload += size;
			}
			catch (Exception e) {
				// Every failure, including the zero-size check, is rethrown as NPException.
				throw new NPException("Could not load Payload.", e);
			}
		}
		m_payloads = result;
	}

	protected abstract AbstractPayloadFactory getPayloadFactory();

	/**
	 * Returns the offset to the first payload relative to the
	 * start of this packet, i.e. the size of the packet header.
	 *
	 */
	protected int getOffsetToFirstPayload() {
		//  cached after the first computation
		if (m_headerSize < 0)
			m_headerSize = getHeader().getSize();
		return m_headerSize;
	}

    public static String getStringFrom2Bytes(int bytes)
    {
		char[] result = new char[2];
		// Each byte of the 16-bit value becomes one char, e.g. 0x4142 gives "AB".
		result[0] = (char) ((bytes & 0xFF00) >> 8);
		result[1] = (char) (bytes & 0xFF);
		return new String(result);
    }
    
	/**
	 * Writes this complete packet, from the version to the payloads,
	 * to an output stream.
	 */
	public synchronized void write(DataOutput stream)
		throws IOException
	{
		if (getByteArray() == null)
			createByteArray();
		getByteArray().write(stream);
	}

	private void createByteArray ()
	throws IOException
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream tempStream = new DataOutputStream(byteStream);
		// The header is written first because its size is the offset of the first payload.
		getHeader().write(tempStream);
		if (getPayloads() != null) {
			for (Iterator it = getPayloads().iterator(); it.hasNext(); ) {
				Payload pay = (Payload) it.next();
				pay.write(tempStream);
			}
		}
		setByteArray(
			new ByteArray(
				byteStream.toByteArray(), 0, byteStream.size()));
		// The header is rebound to the new bytes, so it reads from the same array as the packet.
		getHeader().setByteArray(getByteArray());
	}

	/**
	 * Writes version as a 2-byte integer
	 */
    static void writeVersion(byte[] guts, int offset, int version)
    {
        // The cast keeps only the low 16 bits.
        BigEndian.writeShort(guts, offset, (short) version);
    }

	public void writeSize(byte[] guts, int offset, int size)
	{
	    BigEndian.writeShort(guts, offset, (short) size);
	}
	
	/**
	 * reads version which is 2 bytes integer
	 */
	protected static int readVersion(DataInput in)
		throws IOException
	{
		return in.readUnsignedShort();
	}

	/**
	 * Returns the 2 byte integer as an int
	 */
	public static int readVersion(ByteArray buffer, int packetIndex)
	{
        return BigEndian.readShort(buffer, packetIndex);
	}

}
