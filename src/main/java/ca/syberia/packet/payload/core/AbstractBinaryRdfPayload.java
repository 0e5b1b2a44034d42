package ca.syberia.packet.payload.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.ByteArray;
import ca.syberia.util.EqualsHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A payload of binary RDF: its body is the encoded triples, one after the other. The triples are
 * relative to the data source of the packet, so a subject that is blank names the data source
 * itself. They are parsed from the bytes when first asked for; adding one makes the list the
 * authority and drops the bytes.
 */
public abstract class AbstractBinaryRdfPayload extends AbstractPayload implements RDFPayload
{
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_BRDF;

	/**
	 * Null until parsed or first added to.
	 */
	private List<Triple> m_triples;

	public AbstractBinaryRdfPayload(NmxHeader header, DataInput stream)
		throws UnknownPayloadTypeException, IOException
	{
		super(header, stream);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, byte[] buffer)
		throws UnknownPayloadTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	public AbstractBinaryRdfPayload(NmxHeader header, NmxField name)
	{
		super(header, name);
	}

	/**
	 * A copy of another binary RDF payload, under the given header.
	 */
	public AbstractBinaryRdfPayload(NmxHeader header, AbstractBinaryRdfPayload payload)
		throws IOException
	{
		super(header, payload);
	}

	public AbstractBinaryRdfPayload(NmxHeader header, ByteArray guts, int offsetToPayload)
		throws UnknownPayloadTypeException
	{
		super(header, guts, offsetToPayload);
	}

	public void reset(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		super.reset(header, guts, offsetToPayload);
		m_triples = null;
	}

	public NmxField getType()
	{
		return TYPE;
	}

	public long getEndTime()
	{
		return getTime();
	}

	private InstrumentId getDataSource()
	{
		return getHeader() == null ? null : getHeader().getDataSource();
	}

	/**
	 * The triples of the payload, live: never null.
	 */
	public synchronized Collection<Triple> getTriples()
	{
		if (m_triples == null) {
			if (!hasByteArray())
				return m_triples = new ArrayList<Triple>();
			try {
				load();
			}
			catch (IOException e) {
				throw new NPException("Could not load triples", e);
			}
		}
		return m_triples;
	}

	public TriplesBundle getTriplesBundle()
	{
		return TriplesBundle.load(getTriples());
	}

	/**
	 * The triples as a model.
	 */
	public TriplesBundle getRdfModel()
	{
		return getTriplesBundle();
	}

	/**
	 * Adds a triple, relative to the data source unless it already has a prefix.
	 */
	public synchronized void addTriple(Triple triple)
	{
		if (triple == null)
			return;
		if (m_triples == null)
			m_triples = new ArrayList<Triple>(getTriples());
		if (!(triple instanceof PrefixedTriple))
			triple = new PrefixedTriple(getDataSource(), triple);
		m_triples.add(triple);
		payloadChanged();
	}

	public void addTriple(PrefixedTriple triple)
	{
		addTriple((Triple) triple);
	}

	public void addTriple(NmxField subject, NmxField predicate, NmxField object)
	{
		addTriple(new Triple(subject, predicate, object));
	}

	public void addTriple(String subject, String predicate, NmxField object)
	{
		if (subject != null && predicate != null && object != null)
			addTriple(new Triple(subject, predicate, object));
	}

	public void addTriple(String subject, String predicate, String object)
	{
		if (subject != null && predicate != null && object != null)
			addTriple(new Triple(subject, predicate, object));
	}

	public void addTriples(TriplesBundle triples)
	{
		addTriples((RdfModelReadOnly) triples);
	}

	/**
	 * Adds the triples of a model, each relative to the data source unless it has a prefix.
	 */
	public synchronized void addTriples(RdfModelReadOnly triples)
	{
		for (Iterator it = triples.iterator(); it.hasNext(); )
			addTriple((Triple) it.next());
	}

	/**
	 * Replaces the triples.
	 */
	public synchronized void setTriples(TriplesBundle triples)
	{
		loadBeforeChange();
		m_triples = new ArrayList<Triple>();
		for (Iterator it = triples.iterator(); it.hasNext(); ) {
			Triple triple = (Triple) it.next();
			m_triples.add(triple instanceof PrefixedTriple ? triple : new PrefixedTriple(getDataSource(), triple));
		}
		payloadChanged();
	}

	/**
	 * The header fields must be read before the bytes go.
	 */
	private void loadBeforeChange()
	{
		if (m_triples == null && hasByteArray())
			getTriples();
	}

	public void writeBody(DataOutput stream)
		throws IOException
	{
		for (Iterator it = getTriples().iterator(); it.hasNext(); )
			((Triple) it.next()).write(stream);
	}

	/**
	 * Reads encoded triples until bodySize bytes are used.
	 */
	public void loadBody(DataInputStream stream, int bodySize)
		throws IOException
	{
		List<Triple> triples = new ArrayList<Triple>();
		InstrumentId dataSource = getDataSource();
		int bytesRead = 0;
		while (bytesRead < bodySize) {
			Triple triple = new PrefixedTriple(dataSource, stream,
				getHeader() == null ? null : getHeader().getTokens());
			bytesRead += triple.size();
			triples.add(triple);
		}
		m_triples = triples;
	}

	public int sizeBody()
	{
		int size = 0;
		for (Iterator it = getTriples().iterator(); it.hasNext(); )
			size += ((Triple) it.next()).size();
		return size;
	}

	/**
	 * Equal when the payloads are and they hold the same triples, in any order.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AbstractBinaryRdfPayload) || !super.equals(obj))
			return false;
		Collection those = ((AbstractBinaryRdfPayload) obj).getTriples();
		Collection these = getTriples();
		return those.size() == these.size() && those.containsAll(these)
			&& EqualsHelper.equalsCheckingNull(getName(), ((AbstractBinaryRdfPayload) obj).getName());
	}
}
