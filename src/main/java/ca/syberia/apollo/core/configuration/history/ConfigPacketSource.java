/*
 * Publishes one instrument's configuration as packets on a config data band and a companion
 * config-metadata band, and keeps the two packets' sequence numbers in a small Turtle file so that
 * numbering continues across restarts. Store-opened, reporting-start, apply and commit events call
 * sendNewPacket, which queues a save request with the global configuration service, but only while
 * reporting is on and the store is ready. processEvent builds a data and a metadata packet through
 * getPacketsToStore, stores the metadata packet before the data packet, then raises an alert.
 * getPacketsToStore returns null, and nothing is written, when the state, data and metadata all
 * match what the store last holds.
 */
package ca.syberia.apollo.core.configuration.history;

import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.ConfigAlert;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceForBand;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.cfg.ConfigEventListener;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ConfigurationRdfModelReadOnly;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.rdf.turtle.TurtleWriter;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.Service;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as a config-band packet source, a listener for configuration events and a named service,
 * and shares its sequence-number model between the event methods and the file helpers.
 */
public class ConfigPacketSource extends PseudoPacketSourceForBand implements
        ConfigEventListener, Service {

    /**
     * These suffixes are prefixed with the instrument id in the constructor to form the two keys
     * under which the sequence numbers are kept in m_sequenceNumbers.
     */
    private static final NmxField CONFIG_META_SEQUENCE_NUMBER = NmxString
            .get("configBand/metaSequenceNumber");
    private static final NmxField CONFIG_DATA_SEQUENCE_NUMBER = NmxString
            .get("configBand/sequenceNumber");

    /**
     * The order matters: the constructor loads the sequence numbers, the source is then
     * registered, and only after that does it subscribe to store and configuration events, which
     * can start sending packets.
     */
    public static ConfigPacketSource create(InstrumentConfigService configService,
            PacketSourceRegistry packetSourceRegistry) {
        ConfigPacketSource packetSource = new ConfigPacketSource(configService);
        packetSource.registerWithPacketSourceRegistry(packetSourceRegistry);
        packetSource.initAfterSystemStartupComplete();
        return packetSource;
    }

    private final InstrumentConfigService m_configService;
    private final NmxField m_dataResource;
    private final NmxField m_metadataResource;
    /**
     * Holds the last used data and metadata sequence numbers as two values, keyed by
     * m_dataResource and m_metadataResource, and is written back to seqNum.ttl after each
     * increment.
     */
    private final RdfModel m_sequenceNumbers = RdfModelFactory.load(2);
    /**
     * Set when the store opened before the global configuration service was ready, so that
     * configReadyEvent can replay the store-opened save later.
     */
    private boolean m_storeOnConfigReady = false;

    private ConfigPacketSource(InstrumentConfigService configService) {
        m_configService = configService;
        m_dataResource = NmxFieldFactory.makePrefixedField(
                configService.getInstrumentId(), CONFIG_DATA_SEQUENCE_NUMBER);
        m_metadataResource = NmxFieldFactory.makePrefixedField(
                configService.getInstrumentId(), CONFIG_META_SEQUENCE_NUMBER);
        // This must run after both resource fields are assigned, because loading looks up and sets
        // values under those keys.
        loadSequenceNumbersFromFile();
    }

    @Override
    public String getServiceName() {
        return "ConfigPacketSource for " + getInstrumentId();
    }

    public void init() {

    }

    public void initAfterSystemStartupComplete() {
        registerAsStoreEventListener();
        getConfigService().addConfigEventListener(this);
    }

    public BandId getMetaBandId() {
        return BandId.get(getInstrumentId(), PredefinedTokens.BAND_CONFIG_META);
    }

    @Override
    public BandId getBandId() {
        return BandId.get(getInstrumentId(),PredefinedTokens.BAND_CONFIG);
    }

    private InstrumentId getInstrumentId() {
        return getConfigService().getInstrumentId();
    }

    InstrumentConfigService getConfigService() {
        return m_configService;
    }

    /**
     * Builds an unstored snapshot packet that holds only the channel's rdf:value triples from the
     * live configuration, with data sequence number -1, the current metadata sequence number and
     * no state header; a null channel gives null.
     */
    @Override
    public NPPacket getPseudoPacket(NmxField channel) {
        if (channel == null) {
            return null;
        }
        long currentTime = Time.nowNanos();
        RdfModel bundle = getTriplesBundleWithChannel(channel);
        return createPacket(bundle, -1, getMetaSequenceNumber(), currentTime,
        null);
    }

    @Override
    public NPPacket getCurrentPseudoPacketByPayload(NmxField payload) {
        return null;
    }

    private RdfModel getTriplesBundleWithChannel(
            NmxField channel) {
        ConfigurationRdfModelReadOnly triples = getCurrentRdf();
        return triples.getWithSubjectPredicate(channel, PredefinedTokens.RDF_VALUE);
    }

    public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {

    }

    public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {

    }

    /**
     * Replays a store-opened event that storeOpenedEvent had deferred because the configuration
     * was not ready yet.
     */
    public void configReadyEvent() {
        if(m_storeOnConfigReady) {
            storeOpenedEvent(new ProgressMonitor("ConfigReady"));
        }
    }

    @Override
    public void storeOpenedEvent(ProgressMonitor monitor) {
        super.storeOpenedEvent(monitor);
        if(ConfigServiceFinder.getGlobal().isReady()) {
            m_storeOnConfigReady = false;
            sendNewPacket(monitor,PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED);
        } else {
            m_storeOnConfigReady = true;
        }
    }

    @Override
    public void turnOnReporting() {
        super.turnOnReporting();
        // sendNewPacket drops requests while reporting is off, so a snapshot is queued here when
        // reporting starts.
        storeOpenedEvent(new ProgressMonitor("Configuration Reporting Started"));
    }

    public void configApplyEvent()  {
        sendNewPacket(new ProgressMonitor("Apply Config"),PredefinedTokens.NMX_CONFIG_STATE_APPLY);
    }

    public void configCommitEvent() {
        sendNewPacket(new ProgressMonitor("Commit Config"),PredefinedTokens.NMX_CONFIG_STATE_COMMIT);
    }

    private void sendNewPacket(ProgressMonitor monitor,NmxField state) {
        // If reporting is off or the store is not ready, nothing is queued and the monitor is left
        // as it was. If the request is queued, progress stops at 99 until processEvent calls
        // setDone. The timestamp is taken here, so stored packets carry the event time, not the
        // processing time.
        if(isReportingEnabled()&& StoreReady.is()) {
            ConfigHistoryCreatorImpl.SaveConfigToStoreRequest task = new ConfigHistoryCreatorImpl.SaveConfigToStoreRequest(getCurrentRdf(),this,state,monitor,Time.nowNanos());
            ConfigServiceFinder.getGlobal().addConfigurationNotification(task);
            monitor.setPercentDone(this, 99);

        }

    }

    private ConfigurationRdfModelReadOnly getCurrentRdf() {
        InstrumentConfigService configService = getConfigService();
        if(configService!=null) {
            return configService.getRdf();
        }
        return null;
    }

    /**
     * Returns {data packet, metadata packet}, or null when nothing changed or when building
     * failed. Schema triples are removed from both sides before they are compared and packed.
     */
    NPPacket[] getPacketsToStore(ConfigurationRdfModelReadOnly rdf,NmxField state,long time) {
        RdfModelReadOnly dataTriples = RdfModelFactory.loadReadOnly(stripSchema(rdf.getDataAsCollection()));
        RdfModel metaTriples = new LightWeightTriplesBundle(stripSchema(rdf.getMetadataAsCollection()));

        BandId bandId = getBandId();
        NPPacket oldPkt = null;
        // If reading the last packet or comparing throws, the error is logged and packets are
        // still built, so a failed check causes a save rather than skipping one.
        try {
            oldPkt = getDefaultStore().getMostRecentPacket(bandId);
            
            if(!shouldStoreNewPackets(oldPkt,dataTriples,metaTriples,state)) {
                if (Log.isDebug()) {
                    Log.debug(this, 26,"Configuration has not changed: not writing to Store");
                }
                return null;
            }
        } catch(Exception e) {
            Log.error(this, 26, "Could not write config to Store", e);
        }
        NPPacket[] packetsToStore = new NPPacket[2];
        try {
            int metaSeqNum = 0;
            NPPacket metaPacket = null;
            metaPacket =  createMetaPacket(metaTriples,dataTriples,time);
            packetsToStore[1] = metaPacket;
            // The metadata sequence number is incremented to that of the new metadata packet, and
            // that value goes into the data packet.
            if(metaPacket!=null) {
                // The increment recomputes the next metadata number from the same stored value
                // that createMetaPacket used for its header, and then the data packet's metadata
                // sequence number is read from the stored result.
                incrementMetaSequenceNumber();
                metaSeqNum=getMetaSequenceNumber();
            }

            // This uses the number that follows the stored one without storing it first. For
            // example, a stored value of 41 gives 42, and a stored 16777215 gives 0.
            NPPacket dataPacket = createPacket(dataTriples,getNextDataSequenceNumber(),metaSeqNum,time,state);
            if(dataPacket!=null) {
                // The data number is stored only after the packet exists. If creation throws, the
                // catch below skips this, and the stored number stays unchanged for the next
                // attempt.
                incrementDataSequenceNumber();
            }
            packetsToStore[0] = dataPacket;
            return packetsToStore;
        } catch (Exception e) {
            Log.error(this, 5, "Problem writing to store, configuration not saved to store: ", e);
        }

        return null;
    }

    /**
     * Drops each triple whose subject string contains the schema namespace checked below and keeps
     * everything else in order.
     */
    private Collection<Triple> stripSchema(Collection<Triple> rdf) {
        Collection<Triple> result = new ArrayList<Triple>(rdf.size());
        for(Triple triple:rdf) {
            if(triple.getSubject().indexOf("http://nmx.ca/")<0) {
                result.add(triple);
            }
        }
        return result;
    }

    private Store getDefaultStore() {
        return StoreRegistryFinder.get().getDefaultStore();
    }

    /**
     * Packet times are in nanoseconds, and dividing by 1e6 gives milliseconds for the alert; for
     * example, 2,500,000,000 ns becomes 2500 ms. Any failure, including a null packet, is only
     * logged as a warning.
     */
    void sendAlert(NmxField state,NPPacket packet) {
        try {
            long time = (long)(packet.getTime()/1e6);
            ConfigAlert alert = new ConfigAlert(time,state);
            AlertPacketSource.instance().alert(alert);
        } catch (Exception e) {
            Log.warning(this, 6, "Problem creating alert", e);
        }
    }

    /**
     * The data packet points to the config-meta band token. When a state is given, it is stored in
     * an extension header, which getConfigState reads back on the next save to compare states.
     */
    protected NPPacket createPacket(RdfModelReadOnly triples, int sequenceNumber, int metaSeqNum, long currentTime,
                                    NmxField state) {
        NPPacket packet = NpPacketFactory.instance().create(sequenceNumber, metaSeqNum, currentTime,
                getBandId(), PredefinedTokens.BAND_CONFIG_META);
        createAndAddPayload(packet,triples);

        if(state!=null) {
            packet.addExtHeader(createExtensionHeader(state));
        }
        return packet;
    }

    private RDFPayload createAndAddPayload(NPPacket packet, RdfModelReadOnly triples) {
        RDFPayload payload = NpPacketFactory.instance()
                .createBinaryRdf(packet.getHeader(),
                PredefinedTokens.PAYLOAD_CONFIG, triples);
        payload.setZipped();
        packet.addPayload(payload);
        return payload;
    }

    /**
     * Metadata packets have no metadata link of their own, so 0 is passed. Before encoding, the
     * band and payload triples for every data channel are added to metaTriples, so the caller's
     * model is changed by this call.
     */
    protected NPPacket createMetaPacket(RdfModel metaTriples, RdfModelReadOnly dataTriples, long currentTime) throws Exception {
        NPPacket packet = NpPacketFactory.instance().create(getNextMetaSequenceNumber(), 0, currentTime,
                getMetaBandId(), null);
        addPayloadAndBandToChannels(metaTriples,dataTriples);
        createAndAddPayload(packet, metaTriples);
        return packet;
    }

    /**
     * Adds two triples per data channel: a domain-relative link to this data band and the config
     * payload token, so that readers of the metadata can find where each channel's value is
     * carried.
     */
    private void addPayloadAndBandToChannels(RdfModel metaTriples,
            RdfModelReadOnly dataTriples) {
        Collection<NmxField> channels = dataTriples.getSubjects();
        if(channels!=null) {
            for(NmxField channel:channels) {
                metaTriples.addTriple(TripleFactory.triple(channel,PredefinedTokens.NMX_TERMS_BAND, getBandId().toField(),
                        Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE));
                metaTriples.addTriple(TripleFactory.triple(channel,PredefinedTokens.NMX_TERMS_PAYLOAD, PredefinedTokens.PAYLOAD_CONFIG,false));
            }
        }
    }
    /**
     * The header carries the instrument id and one triple made of the config-state predicate and
     * the given state token.
     */
    private ExtensionHeader createExtensionHeader(NmxField state) {
        return new ExtensionHeader(getInstrumentId(),TripleFactory.triple(PredefinedTokens.NMX_TERMS_CONFIG_STATE, state, false));
    }
    /**
     * Returns null when the metadata band has no stored packet, and hasMetadataChanged treats that
     * as a change.
     */
    private Collection<Triple> getMetadata() throws StoreException, IOException {
        NPPacket pkt = getDefaultStore().getMostRecentPacket(getMetaBandId());
        if(pkt==null) {
            return null;
        }
        return pkt.getTriplesCollection();
    }

    /**
     * The checks run from cheapest to dearest: no earlier data packet, a store-opened event, a
     * state change, a data difference, and finally a metadata difference, which reads the store
     * again. state must not be null, because it is dereferenced here.
     */
    private boolean shouldStoreNewPackets(NPPacket oldDataPacket,
            RdfModelReadOnly newData, RdfModelReadOnly metadata,NmxField state) throws StoreException, IOException {
        if(oldDataPacket==null)  {
           return true; //no packet to reference use default
        }
        if(state.equals(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED) || hasConfigStateChanged(oldDataPacket,state) ) {
            return true;
        }

        RdfModel oldData = getPayloadTriples(oldDataPacket);
        if(hasDataChanged(oldData,newData)) {
            return true;
        }
        return hasMetadataChanged(metadata);
    }

    /**
     * A missing state or the blank token forces a save. Of the state pairs, only apply followed by
     * commit counts as a change; for example, commit followed by apply, or apply followed by
     * apply, goes on to the data comparison.
     */
    private boolean hasConfigStateChanged(NPPacket oldDataPacket, NmxField state) {
        NmxField oldState = getConfigState(oldDataPacket);
        if(oldState==null || oldState==TokenConstants.BLANK_TOKEN) {
            Log.warning(this, 334,"State of last config undefined -- Saving current config");
            return true;
        }
        if(PredefinedTokens.NMX_CONFIG_STATE_APPLY.equals(oldState) && PredefinedTokens.NMX_CONFIG_STATE_COMMIT.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * A difference in size means a change. Otherwise each old subject's value is compared with the
     * new one, and a missing old value counts as a change. For example, old {a=1, b=2} and new
     * {a=1, b=3} have the same size, but b differs, so the result is true.
     */
    private boolean hasDataChanged(RdfModelReadOnly oldData,
            RdfModelReadOnly newData) {
        if(oldData.size()!=newData.size()) {
            if (Log.isDebug()) {
                Log.debug(this, 332,"Old data has " + oldData.size() + " values, while new data has " + newData.size() + " values in Configuration");
            }
            return true;
        }
        for(NmxField subject: oldData.getSubjects()) {
            NmxField oldValue = oldData.getValue(subject);
            NmxField newValue = newData.getValue(subject);
            if(oldValue!=null && oldValue.equals(newValue)) {
                continue;
            }
            if (Log.isDebug()) {
                Log.debug(this, 333,"Config value for <" + subject +"> was " + oldValue + ", but is now " + newValue );
            }
            return true;
        }

        return false;
    }

    /**
     * Merges the triples of every payload in the packet. Each payload is cast to RDFPayload, so a
     * packet with any other payload type throws, and that exception reaches the catch in
     * getPacketsToStore.
     */
    private RdfModel getPayloadTriples(NPPacket oldPkt) {
        RdfModel result = RdfModelFactory.load(50);
        for(Payload element:oldPkt.getPayloads()) {
            RDFPayload payload = (RDFPayload)element;
            result.addTriples(payload.getTriples());
        }

        return result;
    }

    /**
     * Returns the object of the first extension header whose predicate is the config-state term,
     * or null when the packet has no headers or no such header.
     */
    public static NmxField getConfigState(NPPacket packet) {
        List<ExtensionHeader> list = packet.getExtHeaders();
        NmxField oldState = null;

        if(list!=null) {
            for(ExtensionHeader header:list) {
                if(PredefinedTokens.NMX_TERMS_CONFIG_STATE.equals(header.getPredicate())) {
                    oldState = header.getObjectField();
                    break;
                }
            }

        }
        return oldState;
    }
    /**
     * Compares the two sets of triples while ignoring their order. After the size check, each old
     * triple must be found in, and is removed from, a set built from the new triples. For example,
     * old [x, y] and new [y, x] are equal, while old [x, x] and new [x, y] fail at the second x.
     */
    private boolean hasMetadataChanged(RdfModelReadOnly newMetadata)
    throws StoreException, IOException {
        Collection<Triple> oldMetadata = getMetadata();
          
        if(oldMetadata==null||oldMetadata.size()!=newMetadata.size()) {
            return true;
        } 
        Set<Triple>set = new HashSet<Triple>(newMetadata.getTriples());
        for(Triple triple:oldMetadata) {
            if(!set.contains(triple)) {
                return true;
            }
            set.remove(triple);
        }

        // Any entries left over are new triples that had no match among the old ones.
        return set.size()!=0;
    }

    /**
     * Each increment is written to the file at once, so a restart continues from the last stored
     * packet's number.
     */
    private void incrementDataSequenceNumber() throws Exception {
        int newSequenceNumber = getNextDataSequenceNumber();
        m_sequenceNumbers.setValue(m_dataResource, NmxNumber.get(newSequenceNumber));
        writeSequenceNumbersToFile();
    }

    private int getNextDataSequenceNumber() {
        // 16777216 is 2 to the power 24, so data numbers stay in the range 0 to 16777215 and wrap
        // to 0 after the highest value.
        int newSequenceNumber = (getDataSequenceNumber()+1)%16777216; //rollover sequence number
        return newSequenceNumber;
    }

    private int getDataSequenceNumber() {
        NmxNumber value = (NmxNumber)m_sequenceNumbers.getValue(m_dataResource);
        if(value==null) {
            return DEFAULT_SEQUENCE_NUMBER;
        }
        return value.intValue();
    }

    private void incrementMetaSequenceNumber() throws Exception {
        int newSequenceNumber = getNextMetaSequenceNumber();
        m_sequenceNumbers.setValue(m_metadataResource, NmxNumber.get(newSequenceNumber));
        writeSequenceNumbersToFile();
    }
    /**
     * The next metadata number is worked out by the packet factory for the metadata band from the
     * stored value, not by a local modulus.
     */
    private int getNextMetaSequenceNumber() {
        return NpPacketFactory.instance().nextSequenceNumber(getMetaBandId(),getMetaSequenceNumber());
    }
    private int getMetaSequenceNumber() {
        NmxNumber value = (NmxNumber)m_sequenceNumbers.getValue(m_metadataResource);
        if(value==null) {
            return DEFAULT_SEQUENCE_NUMBER;
        }
        return value.intValue();
    }
    /**
     * With the default of 0, the first data packet after defaults are set gets number 1.
     */
    private static final int DEFAULT_SEQUENCE_NUMBER = 0;

    private static final String SEQUENCE_NUMBER_FILE_NAME = "seqNum.ttl";

    /**
     * The method is synchronized so that concurrent increments do not interleave writes. It
     * creates the directory if it is missing and replaces the whole file with the current model.
     * Failures are only logged, which leaves the in-memory numbers ahead of the file.
     */
    private synchronized void writeSequenceNumbersToFile() {
        FileOutputStream file = null;
        try {
            File dir = getConfigFileDirectory();
            if(!dir.exists()) {
                dir.mkdirs();
            }
            file = new FileOutputStream(new File(dir,SEQUENCE_NUMBER_FILE_NAME));
            file.write(m_sequenceNumbers.write(new TurtleWriter(false)));
        } catch (Exception e) {
            Log.error(this, 3," Problem writing sequence number to file: ",e);
        } finally {
            if(file!=null) {
                try {
                    file.flush();file.close();
                } catch (IOException e) {}
            }
        }
    }
    /**
     * Uses the file's values only when it parses and holds both keys; an empty file, or one
     * missing either key, falls back to the defaults. Read and parse errors are logged as
     * warnings.
     */
    private void loadSequenceNumbersFromFile() {
        InputStream stream = null;
        try {
            File file =new File(getConfigFileDirectory(),SEQUENCE_NUMBER_FILE_NAME);
            if (file.canRead()) {
                stream = new FileInputStream(file);
                RdfModel data = RdfModelFactory.load(new TurtleReader(),stream);

                if(data.isEmpty()) {
                    setDefaults();  
                } else {
                    NmxField dataValue = data.getValue(m_dataResource);
                    NmxField metadataValue = data.getValue(m_metadataResource);
                    if(dataValue==null || metadataValue==null) {
                        setDefaults();
                    } else {
                        m_sequenceNumbers.addTriples(data.getTriples());
                    }
                }
            } else if(Log.isVerbose()) {
                Log.verbose(this, 11,"No sequence number file.  Using default");
                setDefaults();
            }
        } catch (IOException e) {
            Log.warning(this, 9, "Could not read config sequence number file - using default.", e);
        } catch (Exception e) {
            Log.warning(this, 10,"Error parsing sequence number - using default.", e);
        } finally {
            if(stream!=null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
            // Writing in finally makes sure a file exists and matches the in-memory numbers after
            // construction, whichever branch ran.
            writeSequenceNumbersToFile(); //write file anyways
        }
    }

    private void setDefaults() {
        m_sequenceNumbers.setValue(m_dataResource, NmxNumber.get((long) DEFAULT_SEQUENCE_NUMBER));
        m_sequenceNumbers.setValue(m_metadataResource, NmxNumber.get((long) DEFAULT_SEQUENCE_NUMBER));
    }

    @Override
    protected int getMetadataFrequency() {
        return 0; //no need for autogenerated metadata packets 
    }

    /**
     * No metadata generator or sequencer is supplied; this band's metadata packets are built by
     * createMetaPacket during a save.
     */
    @Override
    protected MetadataGenerator createMetadataGenerator() {
        return null;
    }

    @Override
    protected MetadataSequencer createMetadataSequencer() {
        return null;
    }
    /**
     * Packets are stored from the last index to the first, so the metadata packet is stored before
     * the data packet that refers to its sequence number. A failure on one packet is logged and
     * the other is still tried. The alert uses the data packet, and the finally block completes
     * the monitor that sendNewPacket left at 99, even when building throws.
     */
    protected void processEvent(ConfigurationRdfModelReadOnly rdf,NmxField state,ProgressMonitor monitor,long time) {
        try {
            NPPacket []packetsToStore = getPacketsToStore(rdf, state, time);

            if(packetsToStore!=null) {
                for(int i=packetsToStore.length-1;i>=0;i--) {
                    try {
                        processPacket(packetsToStore[i]);
                    } catch (Exception e) {
                        Log.error(this, 6, "Problem writing to store, configuration not saved to Store: ", e);
                    }
                }
                if (Log.isVerbose()) {
                    Log.verbose(this, 27,"Configuration saved to store: " +state);
                }
                sendAlert(state, packetsToStore[0]);
            }
        } finally {
            monitor.setDone(this);
        }
    }
    /**
     * The sequence-number file lives in the directory of the global configuration saver, so it
     * moves with the saved configuration files.
     */
    private File getConfigFileDirectory() {
        return ConfigServiceFinder.get().getSaver().getDirectory();
    }
}
