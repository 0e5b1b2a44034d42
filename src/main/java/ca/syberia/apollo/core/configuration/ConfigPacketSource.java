/*
 * Turns the live configuration RDF into packets on a config data band and a config metadata band,
 * and writes them to the default store when the store opens, when reporting is turned on, or when
 * configuration is applied or committed. writeConfigToStore compares the current data triples with
 * the newest stored data packet, and also compares metadata on a store-open event, and writes
 * nothing when they match. The one exception is a change from apply to commit, which is written
 * even when the triples match. Each write raises the metadata sequence number, sends a zipped
 * metadata packet, raises the data sequence number, sends the data packet with a config-state
 * extension header, and then raises a ConfigAlert. Both sequence numbers live in ConfigResource
 * fields, are loaded from a turtle file in the constructor and are saved to it after every
 * increment.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.ConfigAlert;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceForBand;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ConfigPacketSource
    extends PseudoPacketSourceForBand
    implements ConfigEventListener, StoreEventListener {

    /**
     * Key for the meta data sequence number triple.
     */
    private static final String CONFIG_META_SEQUENCE_NUMBER="configBand/metaSequenceNumber";

    /**
     * Key for the sequence number triple.
     */
    private static final String CONFIG_SEQUENCE_NUMBER = "configBand/sequenceNumber";

    /**
     * Turns System.currentTimeMillis into the nanosecond packet time; for example, 1500 ms becomes
     * 1,500,000,000.
     */
    private static final int NANOSECONDS_PER_MILLISECOND = 1000000;

    private final InstrumentId m_instrumentId;

	/**
	 * Data Sequence number.
	 */
    private ConfigResource m_sequenceNumber;
	
	/**
	 * Meta Data Sequence number.
	 */
    private ConfigResource m_metaSequenceNumber;
	
	/**
	 * Used for a sequence number when the file has no value for it.
	 */
	private static final int DEFAULT_SEQUENCE_NUMBER=0;
    /**
     * A relative path, so the file lands under the process working directory.
     */
    private static final String SEQUENCE_NUMBER_FILE_DIRECTORY="config";
    private static final String SEQUENCE_NUMBER_FILE_NAME="seqNum.ttl";

    /**
     * Loading comes first, which creates both sequence-number resources, so they exist before
     * registration can lead to any packet being built.
     */
    public ConfigPacketSource (final InstrumentId instrumentId, PacketSourceRegistry packetSourceReigstry) {
 
		m_instrumentId = instrumentId;
		loadSequenceNumbersFromFile();
        registerWithPacketSourceRegistry(packetSourceReigstry);
    }

    public BandId getMetaBandId() {
        return BandId.get(getInstrumentId(),PredefinedTokens.BAND_CONFIG_META);
    }

    public BandId getBandId(){
        return BandId.get(getInstrumentId(),PredefinedTokens.BAND_CONFIG);
    }
    
    private InstrumentId getInstrumentId(){
    	return m_instrumentId;
    }

    /**
     * This source writes its metadata packets itself, when the configuration changes, so there
     * are no automatic metadata packets.
     */
    protected int getMetadataFrequency() {
        return 0;
    }

    protected MetadataGenerator createMetadataGenerator() {
        // No generator or sequencer is needed, because createAMetaPacket builds the metadata
        // packets here.
        return null;
    }

    protected MetadataSequencer createMetadataSequencer() {
        return null;
    }
    
    public NPPacket getPseudoPacket (final NmxField channel)
        throws UnsupportedOperationException {

        // A null channel yields no packet rather than an exception.
        if (channel == null) {
            return null;
        }
        final long currentTime = getTime();
        
    	TriplesBundle bundle = getTriplesBundleWithChannel(channel);    	
    	// Sends only that channel's rdf:value triples, with sequence number -1, the current
    	// metadata sequence number and no config-state header, so it is not mistaken for a stored
    	// config packet.
    	return createPacket(bundle, -1, getMetaSequenceNumber(), currentTime, null);
    }

    public NPPacket getCurrentPseudoPacketByPayload (final NmxField payload) {

        // Lookup by payload is not supported, so this always returns null.
        return null;
    }

	private TriplesBundle getTriplesBundleWithChannel(NmxField channel){
		TriplesBundle triples = getCurrentRDF().getDataTriples();
		// Keeps only the triples whose subject is the channel and whose predicate is rdf:value.
		return triples.getWithSubjectPredicate(channel, PredefinedTokens.RDF_VALUE);
	}
	
    protected long getTime(){
    	return System.currentTimeMillis() * NANOSECONDS_PER_MILLISECOND;
    }
    
    // From StoreEventListener interface.
    public void storeOpenedEvent() {
    	writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED);
    }
    
    public void turnOnReporting() {
        super.turnOnReporting();
        // This runs after the superclass call, so whatever that call sets is in place before
        // writeConfigToStore checks isReportingEnabled.
        storeOpenedEvent(); // Write config to store when reporting is turned on.
    }
    
    public void configApplyEvent() {
    	writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_APPLY);
    }
    
    public void configCommitEvent() {
    	writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_COMMIT);
    }
    
    
    private ResourceInfo getCurrentRDF(){
		return ConfigServiceFinder.get().getRdf();
    }
    
    private void writeConfigToStore(NmxField state){
	    // With reporting off, events are dropped and no sequence number moves.
	    if (isReportingEnabled()) {
	    	TriplesBundle dataTriples=getCurrentRDF().getDataTriples();    		
			MetaBundle metaTriples = getCurrentRDF().getMetadataTriples();			
			BandId bandId = getBandId();			
			NPPacket oldPkt = null;							
			try {
				oldPkt = getDefaultStore().getMostRecentPacket(bandId);
				// An unchanged config returns early, before either sequence number is increased.
				if(!configChanged(oldPkt, dataTriples, metaTriples, state)) {
					if (Log.isDebug()) {
						Log.debug(this, 26, "Configuration has not changed: not writing to Store.");
					}
					return;
				}
		    } catch (Exception e) {
		        // If reading the store or comparing fails, the error is only logged and the write
		        // below still goes ahead.
		        Log.error(this, 26, "Could not write config to store");
		    }
		    final long currentTime = getTime();
		    try {
			    // Stays 0, and the data packet then points to no metadata, if no metadata packet
			    // was built.
			    int metaSeqNum = 0;
			    NPPacket metaPkt = null;
				
				// This increases and saves the metadata sequence number before the packet exists,
				// so a later failure still uses up that number.
				metaPkt = createMetaPacket(metaTriples, dataTriples, currentTime);
				if (metaPkt != null) {
					metaSeqNum = getMetaSequenceNumber();
					super.processPacket(metaPkt);
				}
				// The data number is increased before the packet is built, so the first write
				// after a fresh default of 0 carries 1.
				incrementSequenceNumber();
				NPPacket packet = createPacket(
			            dataTriples, getSequenceNumber(), metaSeqNum, currentTime, state );
				super.processPacket(packet);
				if (Log.isVerbose()) {
					Log.verbose(this, 27, "Configuration saved to store.");
				}
				// The alert goes out only after both packets are processed; its own errors are
				// caught inside sendAlert and do not reach the catch below.
				sendAlert(state, packet);
		    } 
			catch (Exception e) {
				Log.error(this, 5, "Problem writing to store, configuration not saved to store: ",
						  e);
			}
	    }
    }
    
    private Store getDefaultStore(){
    	return StoreRegistryFinder.get().getDefaultStore();
    }
    
    private void sendAlert(NmxField state, NPPacket packet){
        try {
            // Packet time is in nanoseconds and the alert takes milliseconds; for example,
            // 1,500,000,000 becomes 1500.
            long time = (long)(packet.getTime() / 1000000.0);     		
			ConfigAlert alert = new ConfigAlert(time,state); 
			AlertPacketSource.instance().alert(alert);    	
        }
        catch (Exception e){
            Log.warning(this, 6, "Problem creating alert", e);
        }
    }
    
    protected NPPacket createPacket( final TriplesBundle triples, final int sequenceNumber, 
									 final int metaSeqNum, final long currentTime, NmxField state){
		// The data packet names the config metadata band, and its metaSeqNum links it to the
		// matching metadata packet.
		NPPacket packet = NpPacketFactory.instance().create(sequenceNumber, 
																   metaSeqNum, 
																   currentTime,
																   getBandId(), 
																   PredefinedTokens.BAND_CONFIG_META);	    
		RDFPayload payload = createPayload(packet, triples);
	    packet.addPayload(payload);	   
	    // A null state, as in getPseudoPacket, leaves the packet without a config-state header.
	    if(state != null){ 
	    	packet.addExtHeader(createExtensionHeader(packet.getNpHeader(), state));
	    }
	    return packet;
    }

	private RDFPayload createPayload(NPPacket packet, TriplesBundle triples) {
		// The payload is created from the packet's header and then filled with the bundle's
		// triples in iteration order.
		RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), 
																		(NmxField)null); 
		final Iterator it = triples.iterator();
		while (it.hasNext()) {
		    payload.addTriple((Triple)it.next());
		}
		return payload;
	}
	
    protected NPPacket createMetaPacket(MetaBundle metaTurtle, 
    									TriplesBundle dataTurtle,
    									long currentTime
    									) throws Exception{
		// The increment comes first, so the metadata packet carries the new number, and
		// writeConfigToStore reads the same number back for the data packet.
		incrementMetaSequenceNumber();					
		return createAMetaPacket(metaTurtle, dataTurtle, getMetaSequenceNumber(), currentTime);
	}
	    
    
	/**
	 * For each data subject, adds two triples to the bundle passed in: one tying the channel to
	 * the config band and one tying it to the config payload type.
	 */
	private void addPayloadAndBandToChannels(MetaBundle metaTriples,
                                            TriplesBundle dataTriples ){
		Collection dataSubjects = dataTriples.getSubjects();
		if(dataSubjects != null){
			Iterator it = dataSubjects.iterator();
			while (it.hasNext()) {
				NmxField nextChannel = (NmxField)it.next();
				metaTriples.addTriple(new Triple(nextChannel,
								  				 PredefinedTokens.NMX_TERMS_BAND, 
								  				 getBandId().toField(),
								  				 (byte) 12));
				metaTriples.addTriple(new Triple(nextChannel,
												PredefinedTokens.NMX_TERMS_PAYLOAD, 
												PredefinedTokens.PAYLOAD_CONFIG, 
												false));
			}
		}
	}
	
	private NPPacket createAMetaPacket(MetaBundle metaTriples,
			                           TriplesBundle dataTriples, 
			                           int seqNo,
			                           long currentTime ){		
		NPPacket pkt = null;		
		// Metadata packets carry 0 as their metadata sequence number and name no metadata band.
		pkt =NpPacketFactory.instance().create(seqNo,
											   0,
											   currentTime,
											   getMetaBandId(),
											   null);
		addPayloadAndBandToChannels(metaTriples, dataTriples);
		RDFPayload payload = createPayload(pkt, metaTriples);	
		((Payload)payload).setZipped();
		pkt.addPayload(payload);				
		return pkt;
	}
		
	
	/**
	 * The header holds one triple pairing the config-state term with the given state, which
	 * getConfigState reads back later.
	 */
	private ExtensionHeader createExtensionHeader(NpHeader header, NmxField state){
		return new ExtensionHeader(header, 
				new Triple(PredefinedTokens.NMX_TERMS_CONFIG_STATE, state, false));		
	}
	
	private Collection getMetadata() throws StoreException, IOException{
		final Store defaultStore = getDefaultStore();
		NPPacket pkt = defaultStore.getMostRecentPacket(getMetaBandId());
		if(pkt == null){
			// No stored metadata packet returns null, which metadataChanged treats as a change.
			return null;
		}
		return pkt.getTriples().getTriples();
	}
	
	/**
	 * Callers always pass a non-null state, and the state.equals call below relies on that.
	 */
	private boolean configChanged(NPPacket oldPacket, TriplesBundle data, TriplesBundle metadata, NmxField state) throws StoreException, IOException{	
		if(oldPacket == null) {
			return true;
		}
		else if(state.equals(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED)){
			if(metadataChanged(metadata)){
				return true;
			}
		}
		TriplesBundle oldTriples = getPayloadTriples(oldPacket);		
		// Together with the containsAll check below, this makes the test an equality of sets, so
		// order and duplicates do not count. For example, old {a,b} and new {a,b,c} pass this loop
		// but fail containsAll because of c.
		HashSet set = new HashSet<Object>(data.getTriples());		
		Iterator iter = oldTriples.getTriples().iterator();
		while(iter.hasNext()){
			Object obj = iter.next();
			boolean found = set.contains(obj); 
			if(!found){
				Log.debug(this, 333, "Config obj: " + obj.toString() + " is not in old set.");
				return true;
			}
		}
		
		if(!new HashSet<Object>(oldTriples.getTriples()).containsAll(set)){
			return true;
		}
		
		// Store config if the old state is apply and the new state is commit.
		NmxField oldStateField = getConfigState(oldPacket);
		String oldState = oldStateField == null ? null : oldStateField.toString();
		// An old packet with no config-state header, or with a blank one, counts as changed.
		if(oldState == null || oldState.trim().length() == 0){
			// Log warning and update RDF
			Log.warning(this, 334, "State of last config undefined; save current config.");
			return true;
		}
		else{
			// An apply followed by a commit of identical triples is stored; a commit followed by
			// an apply of identical triples is not.
			if(PredefinedTokens.NMX_CONFIG_STATE_APPLY.equals(oldStateField) && 
					PredefinedTokens.NMX_CONFIG_STATE_COMMIT.equals(state)){
				return true;
			}
		}
		return false;		
	}
		
	/**
	 * Joins the triples of every payload in the packet, and casts each payload to RDFPayload.
	 */
	private TriplesBundle getPayloadTriples(NPPacket oldPkt){
		TriplesBundle oldTriples = TriplesBundle.load(50);
		Iterator iter = oldPkt.getPayloads().iterator();
		while(iter.hasNext()){
			RDFPayload payload = (RDFPayload)iter.next();
			Iterator tripleIter = payload.getTriples().iterator();
			while(tripleIter.hasNext()){
				oldTriples.addTriple((Triple)tripleIter.next());
			}
		}
		return oldTriples;
	}
	
	/**
	 * Returns the object of the first extension header whose predicate is the config-state term,
	 * or null when the packet has no headers or none match.
	 */
	public static NmxField getConfigState(NPPacket packet) {
		NmxField oldState = null;
		List list = packet.getExtHeaders();
		if(list != null){
			Iterator it = list.iterator();
			while(it.hasNext()){
				ExtensionHeader header = (ExtensionHeader)it.next();
				if(PredefinedTokens.NMX_TERMS_CONFIG_STATE.equals(header.getPredicateField())){
					oldState = header.getObjectField();
					break;
				}
			}
		}
		return oldState;
	}
	
	private boolean metadataChanged(TriplesBundle newMetadata) throws StoreException, IOException{
		Collection oldMetadata = getMetadata();
		// A size mismatch is a change. With equal sizes, each old triple is found in the new set
		// and removed; for example, old {a,b,c} against new {a,b,d} fails at c.
		if(oldMetadata == null || oldMetadata.size() != newMetadata.size()){
			return true;
		}
		else{
			HashSet set = new HashSet<Object>(newMetadata.getTriples());
			Iterator it = oldMetadata.iterator();
			while(it.hasNext()){
			   Object triple = it.next();
			   boolean found = set.contains(triple);
			   if(!found){
				   return true;
			   }
			   else{
				   set.remove(triple);
			   }
			}
			// An empty set means every new triple was matched by an old one.
			if(set.size() == 0){
				return false;
			}
		}
		return true;
	}
	
	private void incrementSequenceNumber() throws Exception{			
		// Computed in int arithmetic, so Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE
		// before setValueIfValid checks it.
		int newSequenceNumber = getSequenceNumber() + 1;		
		m_sequenceNumber.setValueIfValid(NmxFieldFactory.load(String.valueOf(newSequenceNumber)));
        // Saved after every increment, so a restart carries on from the last number handed out.
        writeSequenceNumbersToFile();
	}
	
	private void incrementMetaSequenceNumber() throws Exception{			
		int newSequenceNumber = getMetaSequenceNumber() + 1;		
		m_metaSequenceNumber.setValueIfValid(NmxFieldFactory.load(String.valueOf(newSequenceNumber)));
        writeSequenceNumbersToFile();
	}
	
	private int getSequenceNumber() {
	    // The value is kept as a field and parsed on each read; a non-integer value throws
	    // NumberFormatException.
	    return Integer.parseInt( m_sequenceNumber.getValue().getString() );
	}

	private int getMetaSequenceNumber() {
	    return Integer.parseInt( m_metaSequenceNumber.getValue().getString());
	}
	
	
	
	// The sequence numbers are persisted in their own turtle file.
    protected void writeSequenceNumbersToFile() {
    	try {
    		File dir = new File(SEQUENCE_NUMBER_FILE_DIRECTORY);
    		if(!dir.exists()) {
    			dir.mkdirs();
    		}
        	FileOutputStream file = new FileOutputStream(new File(dir, SEQUENCE_NUMBER_FILE_NAME));        	
        	try {
        		// A fresh ResourceInfo means the file holds just these two resources.
        		ResourceInfo theRdf = new ResourceInfo();
        		m_sequenceNumber.addRdf(theRdf, null);
        		m_metaSequenceNumber.addRdf(theRdf, null);
        		file.write(theRdf.getDataTriples().write(new TurtleWriter(false)));
        		file.flush();
        	}
        	finally {
        		file.close();
        	}
        }
        catch (Exception e) {
            if (Log.isError()) {
                Log.error(this, 3, " Problem writing sequence number to file: ", e);
            }
        }		
	}
	
	protected void loadSequenceNumbersFromFile() {
		NmxField currentValue = null;
		try {		
			// Both resources start at 0 here, so any failure below keeps 0 for each number not yet
			// read.
			createSequenceNumberResource();
			createMetadataSequenceNumberResource();
        	// A missing file throws FileNotFoundException, which the IOException handler turns
        	// into a warning and a new file of defaults.
        	InputStream reader = new FileInputStream(new File(SEQUENCE_NUMBER_FILE_DIRECTORY, SEQUENCE_NUMBER_FILE_NAME));        	
        	TriplesBundle data;
        	try {
        		data = TriplesBundle.load(new TurtleReader(), reader);
        	}
        	finally {
        		reader.close();
        	}
        	ResourceInfo rdf = new ResourceInfo(data);
    		currentValue = rdf.getValue(m_sequenceNumber.getUri());
    		// A file without this number falls back to the default and is rewritten straight away.
    		if(currentValue == null){
    			if (Log.isVerbose()) {
                    Log.verbose(this, 19, "Using default data sequence number");
    			}
    			m_sequenceNumber.setValueIfValid(NmxFieldFactory.load(String.valueOf(DEFAULT_SEQUENCE_NUMBER)));
    			writeSequenceNumbersToFile();
    		}
    		else{
    			m_sequenceNumber.setValueIfValid(currentValue);
    		}
    		currentValue = rdf.getValue(m_metaSequenceNumber.getUri());
    		if(currentValue == null){
    			if (Log.isVerbose()) {
                    Log.verbose(this, 20, "Using default meta sequence number");
    			}
    			m_metaSequenceNumber.setValueIfValid(NmxFieldFactory.load(String.valueOf(DEFAULT_SEQUENCE_NUMBER)));
    			writeSequenceNumbersToFile();
    		}
    		else{
    			m_metaSequenceNumber.setValueIfValid(currentValue);
    		}    		
        }
        catch (ValidationException e) {
			// Every handler rewrites the file from the in-memory values, whether those are
			// defaults or numbers read before the failure.
			Log.warning(this, 65, "Invalid sequence number: " + currentValue + " - using default.");
			writeSequenceNumbersToFile();
		}
        catch (IOException e) {
            Log.warning(this, 9, "Could not read config sequence number file - using default.");
			writeSequenceNumbersToFile();
		}
        catch (Exception e) {
            Log.error(this, 10, "Error parsing sequence number - using default.");
			writeSequenceNumbersToFile();
		}
	}
	
	private void createMetadataSequenceNumberResource() throws ValidationException{
        m_metaSequenceNumber = new ConfigResource(NmxFieldFactory.load(CONFIG_META_SEQUENCE_NUMBER), NmxSchema.TYPE_METASEQUENCENUMBER, true);
        m_metaSequenceNumber.setValueIfValid(NmxNumber.get(0L));
        m_metaSequenceNumber.setLabel("MetaSequenceNumber");
		m_metaSequenceNumber.setComment("Configuration MetatData Sequence Number - DO NOT MODIFY.");
	}
		
	private void createSequenceNumberResource() throws ValidationException{
        m_sequenceNumber = new ConfigResource(NmxFieldFactory.load(CONFIG_SEQUENCE_NUMBER), NmxSchema.TYPE_SEQUENCENUMBER, true);
        m_sequenceNumber.setValueIfValid(NmxNumber.get(0L));
        m_sequenceNumber.setLabel(NmxFieldFactory.load("Sequence Number"));
		m_sequenceNumber.setComment(NmxFieldFactory.load("Configuration Data Sequence Number - DO NOT MODIFY."));
		m_sequenceNumber.setComment("Configuration Data Sequence Number - DO NOT MODIFY.");
	}
	
}
