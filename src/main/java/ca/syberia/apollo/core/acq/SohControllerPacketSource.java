/*
 * Produces state-of-health packets for the local instrument. createChannelTable builds ten fixed
 * channel servers, each with MyInstrumentId.get() as data source, appends whatever
 * getAdditionalChannelServers supplies, and registers the lot in one addChannelServers call. Per
 * band, getBandBasedChannelServers contributes a single store-division space-used server keyed by
 * the band's index and id. The band token, metadata band token and SohControllerCommonMetadata
 * factory label the output, while pseudo-packet requests are passed straight to generatePacket and
 * generateCurrentPseudoPacketByPayload.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.SohControllerCommonMetadata;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.CurrentTimeChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.FreeMemoryChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.NumPacketsChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.TotalMemoryChannelServer;
import ca.syberia.apollo.core.store.soh.StoreAverageTimeChannelServer;
import ca.syberia.apollo.core.store.soh.StoreDivisionSpaceUsedChannelServer;
import ca.syberia.apollo.core.store.soh.StorePercentageChannelServer;
import ca.syberia.apollo.core.store.soh.StoreRecordingStatusChannelServer;
import ca.syberia.apollo.core.store.soh.StoreSizeChannelServer;
import ca.syberia.apollo.core.store.soh.StoreSpaceUsedChannelServer;
import ca.syberia.apollo.core.store.soh.StoreTimeLeftChannelServer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This class generates SOH packets.
 * <p>
 * It automatically registers the <code>CurrentTimeChannelServer</code>,
 * <code>NumPacketsChannelServer</code>, <code>FreeMemoryChannelServer</code>,
 * <code>TotalMemoryChannelServer</code>, <code>StoreRecordingStatusChannelServer</code>,
 * <code>StoreSpaceUsedChannelServer</code>, <code>StoreSizeChannelServer</code>,
 * <code>StoreTimeLeftChannelServer</code>, <code>StorePercentageChannelServer</code>,
 * and <code>StoreAverageTimeChannelServer</code> channel servers.
 */
public class SohControllerPacketSource extends AbstractBandBasedPacketSource {

    /**
     * Returns true unconditionally, so this source itself never refuses to generate a packet.
     */
    protected boolean canGeneratePacket() {
        return true;
    }

    /**
     * Exactly one server per band; the index becomes the store-division server's source id.
     */
    protected Collection<ChannelServer> getBandBasedChannelServers(int index, BandId bandId) {
        // add as a channel server
        return Collections.singletonList(addStoreDivision(index, bandId));
    }

    private ChannelServer addStoreDivision(int sourceId, BandId bandId) {
        ChannelServer channelServer
                = new StoreDivisionSpaceUsedChannelServer(MyInstrumentId.get(), sourceId, bandId);
        // A server created after initialization is marked as having changed server metadata;
        // servers created before that are returned unmarked.
        if (isInitialized())
            channelServer.setServerMetaChanged(true);
        return channelServer;

    }

    /**
     * The fixed servers are added in a set order, and subclass extras always follow them in the
     * same collection.
     */
    protected void createChannelTable() {
        final Collection channelServers = new ArrayList();

        // Fetched once so that all ten fixed servers share the same instrument id.
        final InstrumentId dataSource = MyInstrumentId.get();

        ChannelServer time = new CurrentTimeChannelServer(dataSource);
        channelServers.add(time);

        ChannelServer numPacket = new NumPacketsChannelServer(dataSource);
        channelServers.add(numPacket);

        ChannelServer memoryFree = new FreeMemoryChannelServer(dataSource);
        channelServers.add(memoryFree);

        ChannelServer memoryTotal = new TotalMemoryChannelServer(dataSource);
        channelServers.add(memoryTotal);

        ChannelServer storeStatus = new StoreRecordingStatusChannelServer(dataSource);
        channelServers.add(storeStatus);

        ChannelServer storeSpaceUsed = new StoreSpaceUsedChannelServer(dataSource);
        channelServers.add(storeSpaceUsed);

        ChannelServer storeSize = new StoreSizeChannelServer(dataSource);
        channelServers.add(storeSize);

        ChannelServer storeTimeLeft = new StoreTimeLeftChannelServer(dataSource);
        channelServers.add(storeTimeLeft);

        ChannelServer storePercentage = new StorePercentageChannelServer(dataSource);
        channelServers.add(storePercentage);

        ChannelServer storeAvg = new StoreAverageTimeChannelServer(dataSource);
        channelServers.add(storeAvg);

        channelServers.addAll(getAdditionalChannelServers());
        // Registration happens only after the list is complete, including any subclass additions.
        addChannelServers(channelServers);
    }

    /**
     * Subclass hook; the default immutable empty list adds nothing to the channel table.
     */
    protected Collection getAdditionalChannelServers() {
        return Collections.EMPTY_LIST;
    }

    protected MetadataFactory createMetadataFactory() {
        return new SohControllerCommonMetadata();
    }

    protected NmxField getBandName() {
        return PredefinedTokens.BAND_SOH_CONTROLLER;
    }

    protected NmxField getMetaBandName() {
        return PredefinedTokens.BAND_SOH_CONTROLLER_META;
    }

    public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {
        // A null channel yields null instead of an exception, even though
        // UnsupportedOperationException is declared.
        if ( channel == null )
            return null;

        return generatePacket(channel);
    }

    /**
     * Resolves the local host name and returns its textual IP address; if the name cannot be
     * resolved, UnknownHostException propagates.
     */
    protected String getLocalhostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Unlike getPseudoPacket, the payload is passed on without a null check.
     */
    public NPPacket getCurrentPseudoPacketByPayload(NmxField payload) {
        return generateCurrentPseudoPacketByPayload(payload);
    }
}
