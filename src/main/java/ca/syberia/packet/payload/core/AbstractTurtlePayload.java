package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

/**
 * This abstract class implements a Turtle payload.
 * This defines the basic types for specific classes
 * derived from Turtle.
 *
 */
public abstract class AbstractTurtlePayload extends AbstractPayload implements RDFPayload {

	/**
	 * Every instance reports this token as its type, whatever name was given at construction.
	 */
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_TURTLE;

	/** The items stored strictly as a turtle string*/
	private String m_turtleString;

	/** The items stored as Triple objects. */
	private TriplesBundle m_triples;

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> reading from a
	 * <code>DataInput</code> stream.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param stream Where to read the NmxField from.
	 */
	public AbstractTurtlePayload(NmxHeader header, DataInput stream) throws UnknownPayloadTypeException, IOException {
		super(header, stream);
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> reading from a
	 * block of bytes which represents a valid NmxPayloadHeader.
	 *
	 * @param header The NmxHeader to which this payload belongs. It is
	 *               used to find the length of the dataInput stream,
	 *               and the offset up to the payload itself.
	 * @param buffer The bytes to read the payload from.
	 */
	public AbstractTurtlePayload(NmxHeader header, byte[] buffer) throws UnknownPayloadTypeException, IOException {
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> with a given name.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param name The name for this payload.
	 */
	public AbstractTurtlePayload(NmxHeader header, NmxField name) {
		super(header, name);
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> with a given name
	 * and turtle string.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param bandId The name for this payload.
	 * @param turtle The triples for this payload as a turtle String.
	 */
	public AbstractTurtlePayload(NmxHeader header, NmxField bandId, String turtle) throws IOException {
		super(header, bandId);
		// The turtle text is parsed right away, so a malformed string fails this constructor with
		// an IOException.
		m_triples = (new TurtleReader(turtle)).getTriples();
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> with a given name and triples.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param bandId The id of the band that this payload contains.
	 * @param triples The triples that this payload contains.
	 */
	public AbstractTurtlePayload(NmxHeader header, NmxField bandId, TriplesBundle triples) {
		super(header, bandId);
		m_triples = triples;
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> with a given name and triples.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param channelId The id of the channel that this payload contains.
	 * @param turtle The triples that this payload contains.
	 */
	public AbstractTurtlePayload(NmxHeader header, Token channelId, TriplesBundle turtle) {
		super(header, channelId);
		m_triples = turtle;
	}

	/**
	 * Constructs a new <code>AbstractTurtlePayload</code> backed by a byte buffer.
	 *
	 * @param header Header to hold reference to so changes can be propagated through.
	 * @param guts The bytes holding this payload.
	 * @param offsetToPayload The offset of this payload within the bytes.
	 */
	public AbstractTurtlePayload(NmxHeader header, ByteArray guts, int offsetToPayload) {
		super(header, guts, offsetToPayload);
	}

	/**
	 * This needs a triples bundle that is either set or loadable from a byte array. When there is
	 * none, getTriplesBundle returns null.
	 */
	public java.util.Collection getTriples() {
		return getTriplesBundle().getTriples();
	}

	/**
	 * Gets the list of triples that are contained in this payload.
	 *
	 * @return The triples contained in this payload.
	 */
	public TriplesBundle getTriplesBundle() {
		if (m_triples == null && hasByteArray()) {
			try {
				load();
			}
			catch (Exception e) {
				throw new NPException("Could not load turtle!", e);
			}
		}
		return m_triples;
	}

	/**
	 * The triples as a model; the same bundle as getTriplesBundle.
	 */
	public RdfModel getRdfModel() {
		return getTriplesBundle();
	}

	/**
	 * Sets the list of triples that are contained in this payload.
	 *
	 * @param triples The triples to contain in this payload.
	 */
	public void setTriples(TriplesBundle triples) {
		m_triples = triples;
		payloadChanged();
	}

	/**
	 * Adds a single triple to this payload.
	 *
	 * @param triple The triple to be added to this payload.
	 */
	public void addTriple(Triple triple) {
		if (m_triples == null) {
			// The bundle is created on the first add, so a payload built from a name alone can be
			// filled one triple at a time.
			m_triples = TriplesBundle.load(10);
		}
		m_triples.addTriple(triple);
		payloadChanged();
	}

	/**
	 * Adds a bundle of triples to this object.
	 *
	 * @param triples The bundle of triples to be added.
	 */
	public synchronized void addTriples(TriplesBundle triples) {
		// Each added triple calls payloadChanged separately. Only this method is synchronized, not
		// addTriple.
		Iterator it = triples.iterator();
		while (it.hasNext()) {
			addTriple((Triple)it.next());
		}
	}

	/**
	 * The cached turtle string is cleared before the superclass is notified. This makes sizeBody
	 * and writeBody render again from the current triples.
	 */
	public void payloadChanged() {
		m_turtleString = null;
		super.payloadChanged();
	}

	/**
	 * The type for this payload.
	 *
	 * @return The type of the payload.
	 */
	public NmxField getType() {
		return TYPE;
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
	 * This writes out all of the triples contained
	 * in the payload. They are formatted in Turtle
	 * format.
	 *
	 */
	public void writeBody(DataOutput stream) throws IOException {
		if (m_triples == null) {
			return;
		}
		// UTF-8 is used here and in sizeBody, so the bytes written always match the size reported.
		byte[] buffer = getTurtleString().getBytes("UTF-8");
		stream.write(buffer);
	}

	/**
	 * This reads in the triples contained in
	 * the body of the payload.  The triples
	 * need to be formatted in turtle format.
	 *
	 */
	public void loadBody(DataInputStream stream, int bodySize) throws IOException {
		// Exactly bodySize bytes are consumed, and readFully throws EOFException if fewer are
		// available. The parsed triples replace any earlier bundle.
		byte[] buffer = new byte[bodySize];
		stream.readFully(buffer);
		try {
			String turtle = new String(buffer, "UTF-8");
			m_triples = (new TurtleReader(turtle)).getTriples();
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
	}

	/**
	 * This gets the size of this payload in bytes if it
	 * were outputted just like the body.
	 *
	 * @return The size of just the body in bytes.
	 */
	public int sizeBody() {
		if (m_triples == null) {
			return 0;
		}
		// The size is counted in encoded bytes, not characters. For example, a string of 5
		// characters containing one "é" gives 6.
		return getTurtleString().getBytes(StandardCharsets.UTF_8).length;
	}

	public boolean equals(Object obj) {
		// super.equals runs first, so the triples are compared only when the header-level
		// comparison already matches.
		return super.equals(obj) && isEquals(obj);
	}
	private boolean isEquals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof AbstractTurtlePayload)) {
			return false;
		}
		RDFPayload pay = (RDFPayload)obj;
		TriplesBundle compBdl = pay.getTriplesBundle();
		TriplesBundle thisBdl = this.getTriplesBundle();
		// Two non-null bundles are compared with TriplesBundle.equals. Two null bundles fall
		// through to true. When exactly one is null, the result is false.
		if ((compBdl != null) && (thisBdl != null)) {
			return pay.getTriplesBundle().equals(this.getTriplesBundle());
		}
		if ((compBdl != null) && (thisBdl == null) || (compBdl == null) && (thisBdl != null)) {
			if ((thisBdl != null) && (compBdl == null) || (thisBdl == null) && (compBdl != null)) {
				return false;
			}
		}
		return true;
	}
	private String getTurtleString() {
		if (m_turtleString == null) {
			// The rendered turtle is cached until payloadChanged clears it. Changing the bundle's
			// contents directly, without calling payloadChanged, leaves the old text in place.
			m_turtleString = (new TurtleWriter()).getTurtle(getTriplesBundle());
		}
		return m_turtleString;
	}
}
