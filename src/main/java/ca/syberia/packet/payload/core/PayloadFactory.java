package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.ByteArray;

import java.io.IOException;

/**
 *
 * Contains a collection of factory methods to create payloads.
 *
 */
public interface PayloadFactory {

	/**
	 * offsetToPayload is the position of the payload inside bytes, the same offset taken by the
	 * ByteArray payload constructors.
	 */
	Payload load(NmxHeader parentHeader, ByteArray bytes, int offsetToPayload) throws IOException;

	AbstractSteimTimeSeriesPayload createSteim(NmxHeader parentHeader, ByteArray bytes, short samplesByteSize, int sampleCount );

	void registerLoader(PayloadLoader loader, NmxField type);

	AbstractBinaryRdfPayload createBinaryRdf(NmxHeader parentHeader, NmxField payloadName);

	/**
	 * A binary RDF payload holding the given triples.
	 */
	AbstractBinaryRdfPayload createBinaryRdf(NmxHeader parentHeader, NmxField payloadName, RdfModelReadOnly triples);
}
