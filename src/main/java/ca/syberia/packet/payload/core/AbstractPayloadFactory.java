package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.TypeAlreadyRegisteredException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.RdfModelReadOnly;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A payload factory of one payload header version: it keeps one loader per payload type and
 * chooses the loader by the type a payload's header names.
 */
public abstract class AbstractPayloadFactory implements PayloadFactory
{
	private final Map m_loaders = new HashMap();

	/**
	 * Registers the loader of a type; a type has one loader.
	 *
	 * @throws TypeAlreadyRegisteredException if the type has a loader already
	 */
	public void registerLoader(PayloadLoader loader, NmxField type)
		throws TypeAlreadyRegisteredException
	{
		if (m_loaders.containsKey(type))
			throw new TypeAlreadyRegisteredException(type.getString());
		m_loaders.put(type, loader);
	}

	/**
	 * The loader of a type, or null when it has none.
	 */
	public PayloadLoader getLoader(NmxField type)
	{
		return (PayloadLoader) m_loaders.get(type);
	}

	/**
	 * A binary RDF payload of this version holding the given triples.
	 */
	public AbstractBinaryRdfPayload createBinaryRdf(NmxHeader header, NmxField name, RdfModelReadOnly triples)
	{
		AbstractBinaryRdfPayload payload = createBinaryRdf(header, name);
		payload.addTriples(triples);
		return payload;
	}

	/**
	 * Reads the next payload, of size bytes, from a stream.
	 */
	public abstract Payload load(NmxHeader header, DataInput stream, int size)
		throws IOException, UnknownPayloadTypeException;
}
