package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.internal.InternalBandServer;
import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.CommonMetadata;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.meta.MetadataSequencerImpl;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;

/**
 * AbstractPeriodicInternalPacketSource is the base class for default implementations of
 * generating metadata and data packets.
 * 
 */
public abstract class AbstractPeriodicInternalPacketSource extends AbstractPseudoPacketSourceForChannel
                implements StoreEventListener, MetadataGenerator, PacketGenerator, InternalPacketGenerator {

    /**
     * Passed to the MetadataSequencer as its frequency; subclasses change it by overriding
     * getMetaFrequency.
     */
    private static final int DEFAULT_META_FREQUENCY = 1000;


    private BandId m_bandId;
    // provides sequence numbers to add to packets.
    private PacketSequencer m_dataSequencer;
    private MetadataSequencer m_metaSequencer;
    private CommonMetadata m_commonMetadata;

    // define if the init method has already been called or not
    private boolean m_initialized = false;

    /**
     * storeOpenedEvent calls createChannelTable, getMetaFrequency and getMetaBandName. A
     * subclass's overrides therefore run before its own constructor body and field initializers,
     * and must not depend on them.
     */
    protected AbstractPeriodicInternalPacketSource() {
        // If no store exists, this class will initialize when the store opens.
        // If a store exists, we still initialize right away.
        if (StoreRegistryFinder.get() != null && StoreRegistryFinder.get().defaultStoreExists()) {
            storeOpenedEvent();
        }

    }

    /**
     * Initialize the server. This will be called for you, but the first time it will be
     * done at an unpredictable time.
     * 
     * @return true if initialized or was already initialized, false otherwise.
     */
    protected abstract boolean doInit();

    /**
     * @return the NmxField that we'll use to name our band.
     */
    protected abstract NmxField getBandName();

    /**
     * Creates the metadata band name to use by this class.
     * 
     * @return the NmxField of the meta band name.
     */
    protected abstract NmxField getMetaBandName();

    /**
     * Creates a CommonMetadata object for this server.
     * 
     * @return the CommonMetadata.
     */
    protected abstract CommonMetadata createCommonMetadata();

    /**
     * Create the table of channels produced in metadata triples. This is called from the
     * store opened event.
     */
    protected abstract void createChannelTable();

    protected boolean canGeneratePacket() {
        return true;
    }


    protected int getMetaFrequency() {
        return DEFAULT_META_FREQUENCY;
    }


    /**
     * Created on first use, so createCommonMetadata runs at most once per instance.
     */
    private CommonMetadata getCommonMetadata() {
        if (m_commonMetadata == null) {
            m_commonMetadata = createCommonMetadata();
        }
        return m_commonMetadata;
    }

    /**
     * Get the current time in nanoseconds since the epoch.
     * 
     * @return the current time as a long.
     */
    protected final long getCurrentTime() {
        // extend to nanoseconds
        return System.currentTimeMillis() * 1000000L;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.store.StoreEventListener#storeOpenedEvent()
     */
    public final void storeOpenedEvent() {
        // clear all existing metadata and channel servers

        clearMap();

        // reset our sequencers
        m_metaSequencer = new MetadataSequencerImpl(this, this, getMetaFrequency());
        // Both sequencers are replaced on each store open, dropping their earlier state. The
        // channel table is rebuilt only after the map has been cleared.
        m_dataSequencer = new PacketSequencerImpl(getMetaBandId());

        // ask our subclasses to make the table of channels for SOH data packets
        createChannelTable();
    }

    /**
     * Initialize the server. This will be called for you, but the first time it will be
     * done at an unpredictable time.
     * 
     * @return true if initialized or was already initialized, false otherwise.
     */
    public final boolean initialize() {
        // doInit is retried on every call until it returns true; after that it is never called
        // again.
        if (!isInitialized()) {
            m_initialized = doInit();
        }

        return m_initialized;

    }

    /**
     * @return whether or not we've initalized properly.
     */
    protected final boolean isInitialized() {
        return m_initialized;
    }

    /**
     * m_metaSequencer is null until storeOpenedEvent has run, so this must not be reached before
     * then.
     */
    private int getMetaSeqNo() {
        return m_metaSequencer.getSeqNo();
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource#getMostRecentMetadataPacket()
     */
    public final NPPacket getMostRecentMetadataPacket() {
        // Depends on storeOpenedEvent having run, as m_metaSequencer is only set there.
        return m_metaSequencer.getMostRecentPacket();
    }

    /**
     * Generate a meta packet if necessary.
     * 
     * @return the result of the metadata sequencer, false if reporting is disabled.
     */
    private boolean processMetaPacketIfNecessary() {

        // this is done from the sequencer
        if (m_metaSequencer == null) {
            // Covers a source built before any store existed. This also clears the map and
            // rebuilds the channel table.
            storeOpenedEvent();
        }
        
        // don't bother if it's not enabled
        if (isReportingEnabled()) {
            return this.m_metaSequencer.process();
        } else {
            return false;
        }
    }
    

    /**
     * Increase the frequency counter in the MetadataSequencer object
     */
    private void incrementFrequencyCounter() {
        // Callers reach this only after generatePacket, which has already created the sequencer if
        // needed.
        this.m_metaSequencer.incrementFrequencyCounter();
    }

    /**
     * Get the data packet sequencer
     */
    public PacketSequencer getDataSequencer() {
        return m_dataSequencer;
    }


    /**
     * Generate and process a packet for immediate consumption in memory. If can't
     * produce any data, return null.
     */
    public NPPacket generateAndProcessPacket() {
        // Short-circuit order means initialize is attempted only while reporting is on and a
        // packet can be generated. A null packet returns before the counter is incremented, and a
        // StoreException is logged and yields null.
        if (isReportingEnabled() && canGeneratePacket() && initialize()) {
            try {
                NPPacket sohPacket = generatePacket();
                if (sohPacket == null) {
                    return null;
                }
                incrementFrequencyCounter();

                // Records the packet as its band's latest and forwards it to the
                // DataAcquisitionFinder, subject again to the reporting flag.
                super.processPacket(sohPacket);
                return sohPacket;
            } catch (StoreException se) {
                Log.error(this, 88, "Store Exception, Process Apollo Soh packets failed", se);
            }
            
        }
        return null;
    }

    /**
     * Get the BandId.
     * 
     * @return the BandId.
     */
    public BandId getBandId() {
        // Cached after the first call, so getBandName is consulted only once. The meta band id is
        // not cached and is rebuilt on each call.
        if (m_bandId == null) {
            m_bandId = BandId.get(MyInstrumentId.get(), getBandName());
        }
        return m_bandId;
    }

    /**
     * Get the BandId for MetaData
     * 
     * @return BandId
     */
    public BandId getMetaBandId() {
        return BandId.get(MyInstrumentId.get(), getMetaBandName());
    }

    /**
     * extend method to generate soh packet.
     * 
     * @see ca.syberia.apollo.core.channeldata.packetsource.PacketGenerator#generateSohPacket()
     */
    public NPPacket generateSohPacket() {
        // Unlike generateAndProcessPacket, this checks neither reporting nor initialization and
        // does not increment the frequency counter.
        if (canGeneratePacket()) {
            return generatePacket();
        } else {
            return null;
        }
    }

    private NPPacket generatePacket() {
        // Runs first because generateStorablePacket reads the metadata sequence number, and this
        // call creates the sequencer if it is still null.
        processMetaPacketIfNecessary();
        return generateStorablePacket();
    }

    /**
     * Generate a sequenced data packet holding all channels that are not on demand.
     * 
     * @return a storable data packet.
     */
    public final NPPacket generateStorablePacket() {

        // The data sequence number is requested before any channel adds data, so it is requested
        // even when the packet is then discarded.
        NPPacket packet = NpPacketFactory.instance().create(getDataSequencer().getNextSeqNo(),
                getMetaSeqNo(), getCurrentTime(), getBandId(), getMetaBandName());

        return createPacket(packet);
    }

    /**
     * All or nothing: a null server or any ChannelServerException discards the whole packet, even
     * after other servers have added triples. On-demand servers are skipped, and a packet with no
     * triples yields null.
     */
    private final NPPacket createPacket(NPPacket npPacket) {
        try {
            Collection channels = super.getAllChannelServers();
            for (Iterator iter = channels.iterator(); iter.hasNext();) {
                final ChannelServer server = (ChannelServer) iter.next();
                if (server == null) {
                    return null;
                }
                if (!server.isOnDemand()) {
                    server.addDataTriples(npPacket);
                }
            }

        } catch (ChannelServerException cse) {
            Log.warning(this, 2, "The resource is either temporarily unavailable or is an incorrect URI", cse);
                    return null;
        }

        if (npPacket.getTriples() == null || npPacket.getTriples().size() == 0) {
            return null;
        }

        return npPacket;
    }

    /**
     * generate a packet holding the data of a single resource.
     * 
     * @param resource
     *            of interest.
     * @return NPPacket
     */
    public final NPPacket generatePacket(NmxField resource) {
        if (resource == null) {
            return null;
        }
        // Single-resource packets carry -1 for both sequence numbers, the meta band id and no meta
        // band name.
        final NPPacket npPacket = NpPacketFactory.instance().create(-1, -1, getCurrentTime(), getMetaBandId(),
                null);
        return createPacket(npPacket, resource);
    }

    /**
     * An unknown resource yields null. On-demand is not checked here, so on-demand servers are
     * served.
     */
    private NPPacket createPacket(NPPacket npPacket, NmxField resource) {
        try {
            ChannelServer server = super.getChannelServer(resource);
            if (server == null) {
                return null;
            }
                server.addDataTriples(npPacket);
        } catch (ChannelServerException cse) {
            Log.warning(this, 1,
                    "The resource is either temporarily unavailable or it is not a corrected resource URI");
            return null;
        }

        if (npPacket.getTriples() == null || npPacket.getTriples().size() == 0) {
            return null;
        }

        return npPacket;
    }

    // ======================================================================
    // Metadata Generator methods.
    // ======================================================================

    /**
     * Generate the metadata packet. The contents of the new metadata packet will include
     * the common metadata and the metadata of all channel servers.
     * 
     * @return the new metadata packet (or null)
     */
    public final NPPacket generateMetaPacket() {
        if (canGeneratePacket()) {
            // Band registration is repeated on every metadata packet, not done only once.
            this.addSelfToBandServerMap();
            final NPPacket metadataPacket = NpPacketFactory.instance().create(-1, -1,
                    getCurrentTime(), getMetaBandId(), null);
            return addToMetadataPacket(metadataPacket);
        } else {
            return null;
        }
    }

    /**
     * Add the common metadata and the metadata of all channel servers to the packet.
     * 
     * @param metadataPacket
     *            the packet to add to.
     * @return the packet, or null if nothing was added or a channel server failed.
     */
    protected final NPPacket addToMetadataPacket(NPPacket metadataPacket) {
        // One collection is used both to add metadata and to reset flags. Flags are reset only
        // when the packet is kept, so after a failure needsNewMetadata stays true. Common metadata
        // alone is enough to make the packet non-empty.
        final Collection channels = super.getAllChannelServers();

        try {
            NmxField payloadName = PredefinedTokens.PAYLOAD_META;
            getCommonMetadata().addMetadata(metadataPacket, payloadName);
            final Iterator iterator = channels.iterator();
            while (iterator.hasNext()) {
                final ChannelServer server = (ChannelServer) iterator.next();
                if (server == null) {
                    return null;
                }
                
                server.addMetaDataTriples(metadataPacket);
            }

        } catch (ChannelServerException cse) {
            Log.warning(this, 4,  new StringBuffer()
                    .append("Problem getting metadata : ").append(cse.getMessage()).toString());
            return null;
        }

        if (metadataPacket.getTriples() == null || metadataPacket.getTriples().size() == 0) {
            return null;
        } else {
            resetMetadataChangedFlags(channels);
            return metadataPacket;
        }
    }

    /**
     * reset the metadata changed flags of all channel servers to false. Called after a
     * metadata packet has been generated.
     */
    private void resetMetadataChangedFlags(Collection channels) {
        for (Iterator iter = channels.iterator(); iter.hasNext();) {
            final ChannelServer server = (ChannelServer) iter.next();
            // No null check is needed: the only caller returns before reaching here if any server
            // was null.
            server.setServerMetaChanged(false);
        }
    }


    /**
     * Register our data and meta bands with the DataAcquisitionFinder and the
     * BandAcquisitionMap.
     */
    private void addSelfToBandServerMap() {
        // tell the Data Acquisition Finder about ourselves
        DataAcquisitionFinder.get().updateBandServer(getBandId(), InternalBandServer.get());
        // The data band and the meta band are both mapped to the same InternalBandServer.
        DataAcquisitionFinder.get().updateBandServer(getMetaBandId(), InternalBandServer.get());

        // tell this map that we're up
        this.getBandAcquisitionMap().getBandIndex(getBandId());
        // As with the data band, the returned index is discarded; only the lookup's effect on the
        // map is wanted.
        this.getBandAcquisitionMap().getBandIndex(getMetaBandId());
    }

    /**
     * return the current Store's BandAcquistionMap that we need.
     * 
     * @return BandAcquistionMap
     */
    private BandAcquisitionMap getBandAcquisitionMap() {
        // Looked up on every call, so it follows whichever store is current.
        return StoreAcquisitionFinder.get().getBandAcquisitionMap();
    }

    /**
     * Interrogate whether this server needs to generate new metadata, that is whether
     * any of its channel servers reports changed metadata.
     * 
     * @return true if new metadata should be generated.
     */
    public boolean needsNewMetadata() {
        return isServerMetaChanged();
    }

    /**
     * Stops at the first server reporting changed metadata.
     */
    private boolean isServerMetaChanged() {
        // if any of the channel servers say they've changed meta, then we must have
        // changed.
        final Collection c = super.getAllChannelServers();
        final Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            final ChannelServer server = (ChannelServer) iterator.next();
            if (server.isChannelServerMetaChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If someone requested a packet from us by payload, then they must be trying to make
     * a pseudo packet. We'll satisfy their request by making a packet.
     * 
     * @param packetName
     *            the name of the packet.
     * @return an NPPacket which we've made ourselves.
     */
    protected NPPacket generateCurrentPseudoPacketByPayload(NmxField packetName) {
                
        // check if something is there.
        if (packetName == null) {
          // Only servers whose data payload name equals packetName contribute, whether or not they
          // are on demand. A failing server is logged and skipped, so the packet may be partial.
          // The data sequence number is -1, but the current metadata sequence number is used,
          // which needs the sequencer to exist.
          return null;
        }
        
        // Now we create the packet (really we're making a pseudo packet).
        NPPacket npPacket = NpPacketFactory.instance().create(-1,
                getMetaSeqNo(), getCurrentTime(), getBandId(), getMetaBandName());


        Iterator iter = super.getAllChannelServers().iterator();

        while (iter.hasNext()) {
            ChannelServer server = (ChannelServer) iter.next();
            NmxField serverPayloadName = server.getPayloadNameForData();

            if (serverPayloadName != null && serverPayloadName.equals(packetName)) {
                try {
                    // this will automatically add to the resident payload.
                    server.addDataTriples(npPacket);
                } catch (ChannelServerException cse) {
                    Log.warning(this, 1,
                                    "The resource is either temporarily unavailable or it is not a correct resource URI. It will not be included in the generated packet");
                }
            }
        }

        if (npPacket.getTriples() == null || npPacket.getTriples().size() == 0) {
            return null;
        }

        return npPacket;
    }

}
