/*
 * Builds the discovery reply: an NC packet with the discovery token and a status code (200 by
 * default) that carries one announcement payload. The constructor gathers this instance's
 * identifier, web port and startup time, turns them into an RDF discovery message and adds its
 * triples as a binary RDF payload. isValid recognises response packets carrying the discovery
 * token. Construction reads global state, so the global service locator must be an
 * ApolloServiceLocator and the instrument id must be available.
 */
package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.SystemStatus;
import ca.syberia.apollo.core.SystemStatusFinder;
import ca.syberia.apollo.discovery.message.RdfDiscoveryMessage;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.rdf.RdfModel;
import ca.syberia.util.ByteArray;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

public class DiscoveryNcResponse extends AbstractDiscoveryNcPacket
{
	public static final short SC_OK = 200;

	private final NcPacket m_packet;

	public DiscoveryNcResponse()
	{
		this(SC_OK);
	}

	public DiscoveryNcResponse(final short statusCode)
	{
		m_packet = NcPacketFactory.get().create((short) 1, statusCode, PredefinedTokens.NMX_TYPE_DISCOVERY);

		// The null argument is passed through unchanged, and the startup time may also be null
		// when no SystemStatus is found.
		final RdfDiscoveryMessage announcement = new RdfDiscoveryMessage(2, getInstrumentId(), null, getPort(),
				getStartupTime());
		final RdfModel model = announcement.getTriples();

		// The payload is built from the packet's own header and is named with the announcement
		// token that DiscoveryNcResponseProcessorImpl later looks up.
		final BinaryRdfPayloadTwo discoveryPayload = new BinaryRdfPayloadTwo(m_packet.getHeader(), PredefinedTokens.NMX_DISCOVERY_ANNOUNCEMENT);
		discoveryPayload.addTriples(model);

		m_packet.addPayload(discoveryPayload);
	}

	@Override
	public NcPacket getPacket()
	{
		return m_packet;
	}

	public ByteArray getByteArray()
	{
		return m_packet.getByteArray();
	}

	public static boolean isValid(final NcPacket packet)
	{
		return packet.isNcResponse() && isDiscoveryInfoNCPacket(packet);
	}

	private static int getPort()
	{
		return ((ApolloServiceLocator) GlobalServiceLocator.getServiceLocator()).getWebPortNumber();
	}

	private static InstrumentId getInstrumentId()
	{
		return MyInstrumentId.get();
	}

	/**
	 * A missing SystemStatus is logged at debug level only and yields null, so the response is
	 * still built without a startup time.
	 */
	private static NmxTime getStartupTime()
	{
		final SystemStatus systemStatus = SystemStatusFinder.get();
		if (systemStatus == null)
		{
			Log.debug(DiscoveryNcResponse.class, 1, "Cannot find the SystemStatus");
			return null;
		}
		return NmxTime.get(systemStatus.getStartTime());
	}
}
