/*
 * Turns a received discovery response back into a discovery message. It looks up payloads named
 * with the announcement token, requires exactly one, and rebuilds an RDF discovery message from
 * that payload's triples.
 */
package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.apollo.discovery.message.RdfDiscoveryMessage;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.rdf.RdfModelFactory;

import java.util.List;

public class DiscoveryNcResponseProcessorImpl implements DiscoveryNcResponseProcessor
{

    @Override
    public DiscoveryMessage process(final NcPacket packet) throws DiscoveryNcException
    {
        final List<Payload> payloads = packet.getPayloadsByName(PredefinedTokens.NMX_DISCOVERY_ANNOUNCEMENT);
        final int size = payloads.size();
        // Both zero payloads and duplicates are rejected; for example two announcements give
        // "Expected payload size is 1 but was 2".
        if (size != 1)
        {
            throw new DiscoveryNcException("Expected payload size is 1 but was " + size);
        }
        final BinaryRdfPayloadTwo payload = (BinaryRdfPayloadTwo) payloads.get(0);

        // Any exception while loading the triples or building the message is wrapped in
        // DiscoveryNcException with the original cause attached.
        try
        {
            return new RdfDiscoveryMessage(RdfModelFactory.load(payload.getTriples()));
        }
        catch (final Exception e)
        {
            throw new DiscoveryNcException("Failed to parse received message as RdfDiscoveryMessage", e);
        }
    }
}
