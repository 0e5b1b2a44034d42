/*
 * Channel server that reports the time of the newest data the default store holds for one band.
 * The store is queried on every request. When the store is absent, not ready, reindexing or
 * reports no store, no value is returned.
 */
package ca.syberia.apollo.core.acq.packetstreams;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.Store;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReindexingStoreException;

public class MostRecentPacketTimeChannelServer extends AbstractBandBasedChannelServer
{
	/**
	 * Fixed label text; unlike the gap-filling server, this label does not come from a predefined
	 * token.
	 */
	final static String LABEL_MOST_RECENT_PACKET_TIME = "Most Recent Packet Time";
	
	public MostRecentPacketTimeChannelServer(final InstrumentId prefix, final int index, final BandId bandId)
	{
		super(prefix, bandId, index, getMostRecentPacketTimeChannelName(bandId), getMostRecentPacketTimeLabel(bandId));
	}
	
	public static NmxField getMostRecentPacketTimeChannelName(final BandId bandId)
	{
		return AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_MOSTRECENTPACKETTIME, bandId);
	}
	
	public static NmxField getMostRecentPacketTimeLabel(final BandId bandId)
	{
		// For band text B the label is B:Most Recent Packet Time.
		return NmxString.get(bandId.toString() + ':' + LABEL_MOST_RECENT_PACKET_TIME, null, true);
	}
	
	@Override
	protected NmxField getParentName()
	{
		// The parent is the band's packet stream channel itself, one level above the gap-filling
		// channel that parents the sibling server.
		return AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM, getBandId());
	}

	@Override
	public NmxField getPayloadNameForData()
	{
		return PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM;
	}

	@Override
	public NmxField getType()
	{
		return PredefinedTokens.NMX_TYPE_PACKETSTREAM_MOSTRECENTPACKETTIME;
	}

	@Override
	public NmxField getValue() throws ChannelServerException
	{
		// Reindexing and no-store exceptions are swallowed and give the same null result as a
		// missing store; any other exception from the store reaches the caller.
		try {
			final Store store = DefaultStoreFinder.get();
			// The readiness check keeps a store that is not ready from being queried; in that case
			// the method falls through to null.
			if (store != null && store.isReady()) {
				return NmxTime.get(store.getMostRecentTime(getBandId()));
			}
		}
		catch (final ReindexingStoreException e) {
			// ignore if a store exception occurs
		}
		catch (final NoStoreException e) {
			// ignore if a store exception occurs
		}
		// Null tells the caller that there is no current value for this band.
		return null;
	}
}
