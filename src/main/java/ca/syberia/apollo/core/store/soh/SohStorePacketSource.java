/*
 * Publishes the store's state-of-health channels: a fixed set of whole-store channels built when
 * the channel table is created, plus one division space-used channel for each band passed to
 * getBandBasedChannelServers. Instances are made only through the static factory, which registers
 * for store events once construction is done. The nested metadata factory declares the store and
 * one division per acquired band as parts of the controller, and the channels name these resources
 * as their parents. When there is no store, both channel-table creation and metadata building log
 * a warning and stop adding store entries at the point of failure.
 */
package ca.syberia.apollo.core.store.soh;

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
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * SOH band packet source for the Store
 */
public class SohStorePacketSource extends AbstractBandBasedPacketSource
{
    /**
     * The constructor is private, so this factory is the only way to get an instance, and every
     * instance is registered for store events.
     */
    public static SohStorePacketSource createSohStorePacketSource(
            InstrumentId id,
            PacketSourceRegistry sourceReg)
    {
        SohStorePacketSource packetSource = new SohStorePacketSource(id, sourceReg);
        // Registration waits until the constructor, including the superclass setup, has returned,
        // so the source is fully built before it is hooked up.
        packetSource.registerAsStoreEventListener();
        return packetSource;
    }

    /**
     * Constructor
     *
     * @param host the data source of this packet source
     * @param mgr  the packet source manager
     */
    private SohStorePacketSource(
            InstrumentId host,
            PacketSourceRegistry mgr)
    {
        super(host, mgr);
    }

    /**
     * Gives each band exactly one channel, its division space-used channel, and passes bandSeq
     * along as that channel's type index.
     */
    @Override
    protected Collection<ChannelServer> getBandBasedChannelServers(
            int bandSeq,
            BandId bandId)
    {
        Collection<ChannelServer> channels =
                new ArrayList<>(1);

        channels.add(getStoreDivision(bandSeq, bandId));

        return channels;
    }

    @Override
    protected boolean canGeneratePacket() {
        return true;
    }

    private ChannelServer getStoreDivision(int index, BandId bandId)
    {
        ChannelServer channelServer =
                new StoreDivisionSpaceUsedChannelServer(
                        MyInstrumentId.get(),
                        index,
                        bandId);

        // Channels made during the default initialization are left unflagged; only those added
        // afterwards, such as for a band that appears later, are flagged so their metadata goes
        // out again.
        if(isInitialized()) {
            // Channel created after default initialization.
            // Mark it as changed.
            channelServer.setServerMetaChanged(true);
        }

        return channelServer;
    }

    /**
     * Each channel server's base constructor registers it with DataGuruFinder as it is built. If
     * one constructor throws NoStoreException, the channels after it are skipped, while those
     * already added stay in the table.
     */
    @Override
    protected void createChannelTable()
    {
        // Every store channel is keyed to the local instrument id rather than the host given to
        // the constructor.
        InstrumentId dataSource = MyInstrumentId.get();

        try {

            // if we are here, the store exists
            // however, it might not be ready
            // if it is not ready,
            //    we will create the "bogus" channels for it, so we know about it
            //    the real channels will be created in a subsequent event

            addChannelServer(new StoreRecordingStatusChannelServer(dataSource));
            addChannelServer(new StoreSpaceUsedChannelServer(dataSource));

            addChannelServer(new StoreSizeChannelServer(dataSource));
            addChannelServer(new StoreTimeLeftChannelServer(dataSource));
            addChannelServer(new StorePercentageChannelServer(dataSource));
            addChannelServer(new StoreAverageTimeChannelServer(dataSource));

        } catch (NoStoreException e) {
            // this handles "store not created" and "store destroyed" case
            Log.warning(this, 72, "Could not create channels for " + getBandId() + " because no Store available");
        }

        // build divisions, if any, when created later
    }

    /**
     * Supplies the factory below, which adds the store and division resources that the channels
     * here name as parents.
     */
    @Override
    protected MetadataFactory createMetadataFactory() {
        return new SohStoreMetadataFactory();
    }

    @Override
    protected NmxField getBandName() {
        return PredefinedTokens.BAND_SOH_STORE;
    }

    @Override
    protected NmxField getMetaBandName() {
        return PredefinedTokens.BAND_SOH_STORE_META;
    }

    protected String getLocalhostAddress()
            throws UnknownHostException
    {
        return InetAddress
                .getLocalHost()
                .getHostAddress();
    }

    /**
     * Builds the store part of the metadata: first the store under the controller, then for each
     * band a division under the store, a name under that division, and a reference from the name
     * back to the band id.
     */
    public static class SohStoreMetadataFactory extends AbstractControllerMetadataFactory
    {
        @Override
        public void addMoreMetadata(
                MetadataPayload payload)
        {
            // The common entry goes first, so the store resource exists before any division is
            // attached to it. If either step throws NoStoreException, the rest is skipped and only
            // a warning is logged.
            try {
                addStoreCommon(payload);
                addStoreDivisions(payload);

            }
            catch (NoStoreException e) {
                Log.warning(
                        this,
                        113,
                        "Cannot make channels for "
                                + payload.getBandId()
                                + " ["
                                + payload.getName()
                                + "] because there is no Store");
            }
        }

        private void addStoreCommon(
                MetadataPayload payload)
        {
            // The same timed store resource that the whole-store channels return from
            // getParentName.
            NmxField store =
                    getTimedField(
                            PredefinedTokens.RESOURCE_CONTROLLER_STORE);

            payload.addPartOfTypeWithLabel(
                    PredefinedTokens.RESOURCE_CONTROLLER,
                    store,
                    PredefinedTokens.NMX_TYPE_STORE,
                    PredefinedTokens.LABEL_CONTROLLER_STORE);
        }

        private void addStoreDivisions(
                MetadataPayload payload)
        {
            // The band list is fetched again on every call, so bands added since the last build
            // are picked up the next time the metadata is built.
            for (BandId bandId : getBandAcqMap()
                    .getBands(null))
            {
                // The band's position in the acquisition map becomes the type index for both its
                // division and its division name.
                int i = getBandAcqMap().getBandIndex(bandId);

                // division id
                NmxField division =
                        getTimedField(
                                AbstractChannelServer.getChannelName(
                                        PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION,
                                        bandId));

                // division part of store
                NmxField store =
                        getTimedField(PredefinedTokens.RESOURCE_CONTROLLER_STORE);
                // Makes the division a part of the store, with the band id as its label.
                payload.addPartOfTypeWithLabel(
                        store,
                        division,
                        PredefinedTokens.NMX_TYPE_STORE_DIVISION,
                        i,
                        bandId.toField());

                // the name of the division
                NmxField divisionName =
                        getTimedField(
                                AbstractChannelServer.getChannelName(
                                        PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_NAME,
                                        bandId));

                // The label is the division-name label text, a single space, then the band id
                // text.
                NmxField label =
                        NmxString.get(
                                (PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_NAME.toString())
                                        + ' '
                                        + bandId.toString(),
                                null,
                                true);

                // Attaches the division name to the division; the value added after it points this
                // name at the band id as a domain-relative URI.
                payload.addPartOfTypeWithLabel(
                        division,
                        divisionName,
                        PredefinedTokens.NMX_TYPE_NAME,
                        i,
                        label);

                // Add reference to division ID
                payload.addValue(
                        divisionName,
                        bandId.toField(),
                        Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE);
            }
        }

        private BandAcquisitionMap getBandAcqMap() {
            return StoreAcquisitionFinder
                    .get()
                    .getBandAcquisitionMap();
        }
    }
}
