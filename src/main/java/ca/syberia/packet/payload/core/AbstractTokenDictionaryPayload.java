package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

/**
 * This payload is used to define tokens.
 *
 */
public abstract class AbstractTokenDictionaryPayload extends AbstractPayload {

	/**
	 * Every instance reports this token as its type. getType ignores anything stored by the
	 * superclass.
	 */
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_TOKENS;

	private static final String NMX_NS_BASE_URI = "http://nmx.ca/04/";
	
	public static final String FIXED_PACKET_LENGTH = NMX_NS_BASE_URI + "type/data/packetslength/fixed";

	public static final String VARIABLE_PACKET_LENGTH = NMX_NS_BASE_URI + "type/data/packetslength/variable";

	private static final String RDF_SYNTAX = "http://www.w3.org/1999/02/22-rdf-syntax-ns";
	private static final String RDF_SCHEMA = "http://www.w3.org/2000/01/rdf-schema";

	public static final String RDF_TYPE = RDF_SYNTAX + "#" + "type";
	public static final String RDF_MEMBER = RDF_SCHEMA + "#" + "member";



	/** Stores the previously seen tokens */
	private TokenDictionary m_tokens;

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> reading from a
	 * <code>DataInput</code> stream.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param stream Where to read the NmxField from.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> from an existing token dictionary.
	 *
	 * @param dictionary The TokenDictionary to use for this payload. Note: create a copy if
	 * 					  this is normally updated as well.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, TokenDictionary dictionary) {
		// The cast picks the name constructor and passes a null name. The dictionary is kept by
		// reference, so later changes to it show up in this payload.
		super(header, (NmxField)null);
		m_tokens = dictionary;
	}

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> reading from a
	 * block of bytes which represents a valid NmxPayloadHeader.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param buffer The bytes to read the payload from.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> reading from a
	 * region of a block of bytes which represents a valid NmxPayloadHeader.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param buffer The bytes to read the payload from.
	 * @param offset The start of the region.
	 * @param size The size of the region.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, ByteArray buffer, int offset, int size) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(buffer.getInputStream(offset, size)));
	}

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> with a given
	 * name.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param name The name to use for this payload.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, NmxField name) {
		super(header, name);
	}

	/**
	 * Constructs a new <code>AbstractTokenDictionaryPayload</code> from a block of bytes.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param guts The buffer to use for this payload.
	 * @param offsetToPayload The offset of this payload within the buffer.
	 */
	public AbstractTokenDictionaryPayload(NmxHeader header, ByteArray guts, int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

	public NmxField getType() {
		return TYPE;
	}

	public long getEndTime() {
		return getTime();
	}

	public void writeBody(DataOutput stream) throws IOException {
		if (getTokens() != null) {
			getTokens().write(stream);
		}
	}

	/**
	 * A bodySize of zero or less leaves the dictionary as it is. An existing dictionary is cleared
	 * and refilled in place rather than replaced. An EOFException is logged and rethrown, and can
	 * leave the dictionary cleared or only partly read. Other IOExceptions propagate.
	 */
	public void loadBody(DataInputStream stream, int bodySize) throws IOException {
		try {
			if (bodySize > 0) {
				if (m_tokens == null) {
					m_tokens = new TokenDictionary(stream, bodySize);
				}
				else {
					m_tokens.clear();
					m_tokens.read(stream, bodySize);
				}
			}
		}
		catch (EOFException e) {
			if (Log.isVerbose()) {
				Log.verbose(this, 5, "Could not read TokenDictionary.");
			}
			throw e;
		}
	}

	public int sizeBody() {
		if (getTokens() == null) {
			return 0;
		}
		return getTokens().size();
	}

	/**
	 * The dictionary is loaded lazily, and only for payloads backed by a byte array. Load failures
	 * come back as an unchecked NPException.
	 */
	public TokenDictionary getTokens() {
		if (m_tokens == null && hasByteArray()) {
			try {
				load();
			}
			catch (Exception e) {
				throw new NPException("Could not load tokens!", e);
			}
		}
		return m_tokens;
	}

	/**
	 * A null value still creates an empty dictionary, but it adds no token and does not call
	 * payloadChanged.
	 */
	public void addToken(String value) {
		if (m_tokens == null) {
			m_tokens = new TokenDictionary();
		}
		if (value != null) {
			m_tokens.put(value);
			payloadChanged();
		}
	}

	/**
	 * getTokens on either side may trigger a lazy load, which can throw NPException.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AbstractTokenDictionaryPayload)) {
			return false;
		}
		AbstractTokenDictionaryPayload payload = (AbstractTokenDictionaryPayload)obj;
		return super.equals(payload) &&
			EqualsHelper.equalsCheckingNull(payload.getTokens(), getTokens());
	}
}
