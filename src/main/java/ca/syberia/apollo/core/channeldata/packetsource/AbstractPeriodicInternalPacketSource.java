package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.internal.InternalBandServer;
import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.MetadataFactory;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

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


    /**
     * The data source of this packet source; null means this instrument's own id.
     */
    private final InstrumentId m_dataSource;
    private BandId m_bandId;
    // provides sequence numbers to add to packets.
    private PacketSequencer m_dataSequencer;
    private MetadataFactory m_metadataFactory;

    // define if the init method has already been called or not
    private boolean m_initialized = false;

    /**
     * Nothing is set up here, so no subclass override runs before the subclass is constructed.
     * The channel table is built by populateChannelTable, which the store opened event calls once
     * the source has been registered as a store event listener.
     */
    protected AbstractPeriodicInternalPacketSource() {
        this(null);
    }

    protected AbstractPeriodicInternalPacketSource(InstrumentId dataSource) {
        m_dataSource = dataSource;
    }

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
     * Creates the MetadataFactory that adds the metadata common to this source's channels.
     * 
     * @return the MetadataFactory.
     */
    protected abstract MetadataFactory createMetadataFactory();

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
     * Whether the data payloads of the packets are zipped.
     */
    protected boolean isDataZipped() {
        return false;
    }

    /**
     * This source is its own metadata generator.
     */
    protected MetadataGenerator createMetadataGenerator() {
        return this;
    }

    protected int getMetadataFrequency() {
        return getMetaFrequency();
    }

    /**
     * Created on first use, so createMetadataFactory runs at most once per instance.
     */
    private MetadataFactory getMetadataFactory() {
        if (m_metadataFactory == null) {
            m_metadataFactory = createMetadataFactory();
        }
        return m_metadataFactory;
    }

    /**
     * The data source given to the constructor, or this instrument's id when none was given.
     */
    protected InstrumentId getDataSource() {
        return (m_dataSource != null) ? m_dataSource : MyInstrumentId.get();
    }

    /**
     * @return the description of this generator, which names its band.
     */
    public String getDescription() {
        return toString();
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
     * The metadata counter is reset by the superclass, so metadata goes out with the next packet,
     * and the channel table is rebuilt for the opened store.
     * 
     * @see ca.syberia.apollo.core.store.StoreEventListener#storeOpenedEvent(ProgressMonitor)
     */
    public void storeOpenedEvent(ProgressMonitor monitor) {
        super.storeOpenedEvent(monitor);
        populateChannelTable();
    }

    /**
     * Clears all channel servers, replaces the data sequencer and has the subclass build the
     * table of channels again.
     */
    public final void populateChannelTable() {
        // clear all existing metadata and channel servers

        clearMap();

        // The data sequencer is replaced, dropping its earlier state. The channel table is
        // rebuilt only after the map has been cleared.
        m_dataSequencer = new PacketSequencerImpl(getBandId());

        // ask our subclasses to make the table of channels for SOH data packets
        createChannelTable();
        m_initialized = true;
    }

    /**
     * Builds the channel table if no store event has built it yet. This will be called for you,
     * but the first time it will be done at an unpredictable time.
     * 
     * @return true if initialized or was already initialized, false otherwise.
     */
    public final boolean initialize() {
        if (!isInitialized()) {
            populateChannelTable();
        }

        return m_initialized;

    }

    /**
     * @return whether or not we've initalized properly.
     */
    protected final boolean isInitialized() {
        return m_initialized;
    }

    private int getMetaSeqNo() {
        return getMetadataSequencer().getSeqNo();
    }

    /**
     * (non-Javadoc)
     * 
     * @see ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource#getMostRecentMetadataPacket()
     */
    public final NPPacket getMostRecentMetadataPacket() {
        return getMetadataSequencer().getMostRecentPacket();
    }

    /**
     * Generate a meta packet if necessary.
     * 
     * @return the result of the metadata sequencer, false if reporting is disabled.
     */
    private boolean processMetaPacketIfNecessary() {

        // this is done from the sequencer
        if (m_dataSequencer == null) {
            // Covers a source used before any store was opened. This also clears the map and
            // rebuilds the channel table.
            populateChannelTable();
        }
        
        // don't bother if it's not enabled
        if (isReportingEnabled()) {
            return getMetadataSequencer().process();
        } else {
            return false;
        }
    }
    

    /**
     * Increase the frequency counter in the MetadataSequencer object
     */
    private void incrementFrequencyCounter() {
        getMetadataSequencer().incrementFrequencyCounter();
    }

    /**
     * Get the data packet sequencer
     */
    public PacketSequencer getDataSequencer() {
        return m_dataSequencer;
    }


    /**
     * Generate a packet and pass it on for processing. Nothing is passed on when no data can be
     * produced.
     */
    public void generateAndProcessPacket() {
        // Short-circuit order means initialize is attempted only while reporting is on and a
        // packet can be generated. A null packet returns before the counter is incremented, and a
        // StoreException is logged.
        if (isReportingEnabled() && canGeneratePacket() && initialize()) {
            try {
                NPPacket sohPacket = generatePacket();
                if (sohPacket == null) {
                    return;
                }
                incrementFrequencyCounter();

                // Forwards the packet to the DataAcquisitionFinder, subject again to the
                // reporting flag.
                super.processPacket(sohPacket);
            } catch (StoreException se) {
                Log.error(this, 88, "Store Exception, Process Apollo Soh packets failed", se);
            }
            
        }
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
            m_bandId = BandId.get(getDataSource(), getBandName());
        }
        return m_bandId;
    }

    /**
     * Get the BandId for MetaData
     * 
     * @return BandId
     */
    public BandId getMetaBandId() {
        return BandId.get(getDataSource(), getMetaBandName());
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

    protected NPPacket generatePacket() {
        // Runs first because generateStorablePacket reads the metadata sequence number and the
        // data sequencer, and this call builds the channel table and data sequencer if missing.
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
                    addData(npPacket, server);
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
                addData(npPacket, server);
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

    /**
     * Adds the server's data, at the packet's time, to the packet's payload named by the server.
     * Servers sharing a payload name share one payload. A new payload is added to the packet only
     * when the server added data to it.
     */
    private void addData(NPPacket npPacket, ChannelServer server) throws ChannelServerException {
        final NmxField payloadName = server.getPayloadNameForData();
        final List payloads = npPacket.getPayloadsByName(payloadName);
        if (payloads != null && payloads.size() > 0) {
            server.addData(npPacket.getTime(), (RDFPayload) payloads.get(0));
            return;
        }
        final RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(npPacket.getHeader(), payloadName);
        if (isDataZipped()) {
            payload.setZipped();
        }
        if (server.addData(npPacket.getTime(), payload)) {
            npPacket.addPayload(payload);
        }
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
            final MetadataPayload payload = new MetadataPayload(metadataPacket.getHeader(), PredefinedTokens.PAYLOAD_META);
            payload.setZipped();
            metadataPacket.addPayload(payload);
            getMetadataFactory().addMetadata(payload);
            final Iterator iterator = channels.iterator();
            while (iterator.hasNext()) {
                final ChannelServer server = (ChannelServer) iterator.next();
                if (server == null) {
                    return null;
                }
                
                server.addMetadata(payload);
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
     * A packet holding the data of the one channel; null for a null or unknown channel.
     */
    public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {
        return generatePacket(channel);
    }

    public NPPacket getCurrentPseudoPacketByPayload(NmxField payload) {
        return generateCurrentPseudoPacketByPayload(payload);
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
                    addData(npPacket, server);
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
