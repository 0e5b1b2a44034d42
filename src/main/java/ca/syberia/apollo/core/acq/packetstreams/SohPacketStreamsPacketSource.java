/*
 * Packet source for the SOH packet-streams band. For each acquired band it supplies two channel
 * servers, gap-filling start time and most recent packet time. Its metadata factory describes each
 * band's packet stream, the stream's name and its gap-filling resource. Instances come only from
 * the static factory, which builds the source and then registers it for store events. The channel
 * table stays empty because the band-based servers supply the channels.
 */
package ca.syberia.apollo.core.acq.packetstreams;

import ca.syberia.apollo.core.acq.AbstractBandBasedPacketSource;
import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.AbstractControllerMetadataFactory;
import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class SohPacketStreamsPacketSource extends AbstractBandBasedPacketSource
{
	/**
	 * Band under which every packet-stream resource is filed in the metadata, whatever band the
	 * stream describes.
	 */
	public static final NmxField BAND_NAME = PredefinedTokens.BAND_SOH_PACKETSTREAMS;
	
	public static SohPacketStreamsPacketSource createSohPacketStreamsPacketSource(final InstrumentId id, final PacketSourceRegistry registry)
	{
		// Registration for store events happens only after the private constructor returns, so the
		// source is fully built before it can receive events.
		final SohPacketStreamsPacketSource packetSource = new SohPacketStreamsPacketSource(id, registry);
		packetSource.registerAsStoreEventListener();
		return packetSource;
	}
	/**
	 * Main constructor for creation of a new packet source.
	 * 
	 * @param id instrument id of the instrument in which this packet source exists.
	 * @param registry callback for registering itself
	 */
	private SohPacketStreamsPacketSource(final InstrumentId id, final PacketSourceRegistry registry)
	{
		super(id, registry);
	}

	@Override
	protected boolean canGeneratePacket()
	{
		return true;
	}

	@Override
	protected Collection<ChannelServer> getBandBasedChannelServers(final int index, final BandId bandId)
	{
		// Capacity 2 matches the two servers added. Each call builds new servers, and each
		// registers itself on construction.
		final Collection<ChannelServer> servers = new ArrayList<ChannelServer>(2);
		servers.add(getPacketStreamGapFillingStartTime(index, bandId));
		servers.add(getMostRecentPacketTime(index, bandId));
		return servers;
	}
	private ChannelServer getPacketStreamGapFillingStartTime(final int index, final BandId bandId)
	{
		final ChannelServer channelServer = new GapFillingStartTimeChannelServer(MyInstrumentId.get(), index, bandId);
		// A server created after this source is initialized is flagged with
		// setServerMetaChanged(true); servers created before initialization are left unflagged.
		if (isInitialized())
			channelServer.setServerMetaChanged(true);
		return channelServer;
	}
	private ChannelServer getMostRecentPacketTime(final int index, final BandId bandId)
	{
		final ChannelServer channelServer = new MostRecentPacketTimeChannelServer(MyInstrumentId.get(), index, bandId);
		// Same rule as the gap-filling server: it is flagged only once the source is initialized.
		if (isInitialized())
			channelServer.setServerMetaChanged(true);
		return channelServer;
	}
	
	@Override
	protected void createChannelTable()
	{
		// channels are provided by the band based channel servers
	}

	@Override
	protected MetadataFactory createMetadataFactory()
	{
		return new SohPacketStreamsMetadataFactory();
	}

	@Override
	protected NmxField getBandName()
	{
		return BAND_NAME;
	}
	@Override
	protected NmxField getMetaBandName()
	{
		return PredefinedTokens.BAND_SOH_PACKETSTREAMS_META;
	}
	
	public static class SohPacketStreamsMetadataFactory extends AbstractControllerMetadataFactory
	{
		@Override
		protected void addMoreMetadata(final MetadataPayload payload)
		{
			addPacketStreams(payload);
		}

		private void addPacketStreams(final MetadataPayload payload)
		{
			final BandAcquisitionMap bandAcqMap = getBandAcqMap();
			for (final BandId bandId : bandAcqMap.getBands(null)) {
				// Each band has its own try, so a failing band is logged and skipped while later
				// bands still get metadata; entries added before the failure stay in the payload.
				try	{
					final int index = bandAcqMap.getBandIndex(bandId);
					final NmxField packetStream = AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM, bandId);
					// The stream is assigned to this source's SOH packet-streams band on the local
					// instrument, not to the band it describes.
					payload.addBand(packetStream, BandId.get(MyInstrumentId.get(), BAND_NAME));
					// This declares the stream as part of the controller, typed as a packet stream
					// at the band's index and labelled with the band's own field.
					payload.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_CONTROLLER, packetStream, PredefinedTokens.NMX_TYPE_PACKETSTREAM, index, bandId.toField());

					final NmxField packetStreamName = AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_NAME, bandId);
					payload.addPartOfType(packetStream, packetStreamName, PredefinedTokens.NMX_TYPE_NAME, index);
					// The name channel's value is the band field itself, stored as a
					// domain-relative URI reference.
					payload.addValue(packetStreamName, bandId.toField(), Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE);

					final NmxField packetStreamGapFilling = AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_GAP_FILLING, bandId);
					// The gap-filling resource is declared under the stream; it is the parent
					// named by GapFillingStartTimeChannelServer.
					payload.addPartOfType(packetStream, packetStreamGapFilling, PredefinedTokens.NMX_TYPE_GAP_FILLING, index);
				}
				catch (final Exception e) {
					Log.warning(this, 1, "Could not add metadata about band " + bandId, e);
				}
			}
		}
	
		private BandAcquisitionMap getBandAcqMap()
		{
			// The band map is fetched from the store acquisition on each call, so the metadata
			// covers the bands known at that moment.
			return StoreAcquisitionFinder.get().getBandAcquisitionMap();
		}
	}
}
