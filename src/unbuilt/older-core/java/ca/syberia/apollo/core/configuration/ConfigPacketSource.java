package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.ConfigAlert;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceForBand;
import ca.syberia.apollo.core.channeldata.packetsource.ReportingStateChangeException;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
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

/**
 * Publishes the instrument configuration on the config band. Each apply, commit or store-opened
 * event writes a metadata packet and then a data packet carrying the state. The write is skipped
 * when nothing relevant has changed. Both sequence numbers survive restarts in config/seqNum.ttl.
 */
public class ConfigPacketSource extends PseudoPacketSourceForBand implements ConfigEventListener, StoreEventListener {
	private static final String CONFIG_META_SEQUENCE_NUMBER = "configBand/metaSequenceNumber";
	private static final String CONFIG_SEQUENCE_NUMBER = "configBand/sequenceNumber";
	private static final int NANOSECONDS_PER_MILLISECOND = 1000000;

	private ConfigResource m_sequenceNumber;
	private ConfigResource m_metaSequenceNumber;
	private final static int DEFAULT_SEQUENCE_NUMBER = 0;
	private final static String SEQUENCE_NUMBER_FILE_DIRECTORY = "config";
	private final static String SEQUENCE_NUMBER_FILE_NAME = "seqNum.ttl";

	/**
	 * Sequence numbers are loaded, or defaulted to 0, before registering, so the counters already
	 * hold values when the first event writes a packet.
	 */
	public ConfigPacketSource(PacketSourceRegistry packetSourceReigstry) {
		super();
		loadSequenceNumbersFromFile();
		register(packetSourceReigstry);	
	}
	
	public BandId getMetaBandId() {
		return getBandId();
	}

	/**
	 * Pseudo packets carry -1 for both sequence numbers and no config state. They leave the
	 * persisted counters untouched and are not passed to processPacket.
	 */
	public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {
		if (channel == null) return null;
		long currentTime  = getTime();
		TriplesBundle bundle = getTriplesBundleWithChannel(channel);
		return createPacket(bundle, -1, -1, currentTime , null); // if passed channed is not found, we will get an empty packet. the channel might not be set up.
	}

	private TriplesBundle getTriplesBundleWithChannel(NmxField channel) {
		TriplesBundle triples = getCurrentRDF().getDataTriples();
		// select where channel is a subject
		return triples.getWithSubjectPredicate(channel, PredefinedTokens.RDF_VALUE);
	}

	/**
	 * Milliseconds to nanoseconds: 1500 ms gives 1,500,000,000 ns.
	 */
	protected long getTime() {
		// TODO: better to use CaptureOSDataSource for time
		return System.currentTimeMillis() * NANOSECONDS_PER_MILLISECOND;
	}
	
	public void storeOpenedEvent() {
		// If STORE_OPENED, but the data and metadata haven't changed since the last packet, we should not add the packet to the store
		writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED);
	}
	
	/**
	 * Reporting must be enabled first, because writeConfigToStore does nothing while it is off.
	 */
	public void turnOnReporting() throws ReportingStateChangeException {
		super.turnOnReporting();
		storeOpenedEvent();
	}

	public void configApplyEvent() {
		writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_APPLY);
	}

	public void configCommitEvent() {
		writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_COMMIT);
	}
	
	private ResourceInfo getCurrentRDF() {
		return ConfigServiceFinder.get().getRdf();
	}

	/*
	 * Collect all the resources in an rdf bundle add current time and 
	 * state information and write to store.
	 */
	private void writeConfigToStore(NmxField state) {
		// Nothing is written, and neither counter moves, while reporting is disabled.
		if (isReportingEnabled()) {
			TriplesBundle dataTriples = getCurrentRDF().getDataTriples();
			TriplesBundle metaTriples = getCurrentRDF().getMetadataTriples();
			BandId bandId = getBandId();
			NPPacket oldPkt = null;
			try {
				 oldPkt = getDefaultStore().getMostRecentPacket(bandId);
				if (!configChanged(oldPkt, dataTriples, metaTriples, state)){
					if (Log.isDebug()) {
						Log.debug(this, 26, "Configuration has not changed: not writing to Store.");
					}
					return;
				};
			} catch (Exception e1) {
				// If reading the last packet or comparing fails, the error is logged and the
				// config is written anyway. A store fault never suppresses a write.
				Log.error(this, 26, "Could not write config to store");
			}
			long currentTime = getTime();
			try {
				int metaSeqNum = 0;
				NPPacket metaPkt = null;
				// The meta counter is incremented and saved inside createMetaPacket. metaSeqNum is
				// read afterwards, so the data packet refers to the metadata packet just
				// processed, which always goes first.
				metaPkt = createMetaPacket(metaTriples, dataTriples, currentTime);
				if (metaPkt != null ) { 
					metaSeqNum = getMetaSequenceNumber();
					super.processPacket(metaPkt);
				}
				// Incremented before building, so the first packet after the default 0 carries 1.
				// The new value is saved to file even if processPacket later throws.
				incrementSequenceNumber();
				NPPacket packet = createPacket(dataTriples, getSequenceNumber(), metaSeqNum, currentTime, state);
				super.processPacket(packet);
				if (Log.isVerbose()) {
					Log.verbose(this, 27, "Configuration saved to store.");
				}
				// The alert is raised only after the data packet was processed. Its failures are
				// logged in sendAlert and never undo the write.
				sendAlert(state, packet);
			} catch (Exception e) {
				Log.error(this, 5, "Problem writing to store, configuration not saved to store: ", e);
			}
		}
	}

	private Store getDefaultStore() {
		return StoreRegistryFinder.get().getDefaultStore();
	}

	private void sendAlert(NmxField state, NPPacket packet) {
		try {
			//ASSUME: the time of the packet is the alert time, even though the packet is created after the alert is logged.
			//The alert time will be off by the time it takes to create the packet, which should be negligible.
			long time = (long) (packet.getTime() / 1e6);
			ConfigAlert alert = new ConfigAlert(time, state);
			AlertPacketSource.instance().alert(alert);
		} catch (Exception e) {
			// ignore. alert will not be saved to store, but that shouldn't stop config from saving.
			Log.warning(this, 6, "Problem creating alert", e);
		}
	}
	
	
	/** 
	 *  
	 * @param triples - all the data used to make up the payload
	 * @return
	 * Creates a new packet with <triples>, ExtHeader: PacketChangeState <changeState>
	 */
	protected NPPacket createPacket(TriplesBundle triples, int sequenceNumber, int metaSeqNum, long currentTime, NmxField state) {
		NPPacket packet = NpPacketFactory.instance().create(sequenceNumber, metaSeqNum, currentTime, getBandId(), PredefinedTokens.BAND_CONFIG_META);
		RDFPayload payload = createPayload(packet, triples) ;
		packet.addPayload(payload);
		packet.addExtHeader(createExtensionHeader(packet.getNpHeader(), state));
		return packet;
	}

	private BandId getBandId() {
		return new BandId(MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG);
	}

	private RDFPayload createPayload(NPPacket packet, TriplesBundle triples) {
		RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), (NmxField) null);
		Iterator it = triples.iterator();
		while (it.hasNext()) {
			payload.addTriple((Triple) it.next());

		}
		return payload;
	}

	protected NPPacket createMetaPacket(TriplesBundle metaTurtle, TriplesBundle dataTurtle, long currentTime_Ns) throws Exception {
		// The number is incremented and persisted before the packet is built, so a later failure
		// still uses up that number.
		incrementMetaSequenceNumber();
		return createAMetaPacket(metaTurtle, dataTurtle, getMetaSequenceNumber(), currentTime_Ns); 
	}

	/**
	 * Adds to the passed bundle itself. Every data subject gains a band triple and a payload
	 * triple. A null subject collection adds nothing.
	 */
	private void addPayloadAndBandToChannels(TriplesBundle metaTriples, TriplesBundle dataTriples) {
		Collection dataSubjects = dataTriples.getSubjects();
		if(dataSubjects == null) {
			return;
		}
		Iterator i = dataSubjects.iterator();
		while (i.hasNext()) {
			NmxField nextChannel = (NmxField) i.next();
			metaTriples.addTriple(new Triple(nextChannel, PredefinedTokens.NMX_TERMS_BAND, getBandId().toField(), (byte) 12));
			metaTriples.addTriple(new Triple(nextChannel, PredefinedTokens.NMX_TERMS_PAYLOAD, PredefinedTokens.PAYLOAD_CONFIG, false));
		}
	}
	
	private NPPacket createAMetaPacket(TriplesBundle metaTriples, TriplesBundle dataTriples, int seqNo, long currentTime) {
		NPPacket pkt = null;
   		// Metadata goes on the BAND_CONFIG_META band with 0 in the meta sequence slot. Unlike the
   		// data payload, its payload is zipped.
   		pkt = NpPacketFactory.instance().create(seqNo, 0, currentTime, new BandId(MyInstrumentId.get(), PredefinedTokens. BAND_CONFIG_META), null);
		// Must run before createPayload so the added band and payload triples end up in the
		// payload.
		addPayloadAndBandToChannels(metaTriples,dataTriples);
   		RDFPayload payload = createPayload(pkt, metaTriples) ;
   		payload.setZipped();
   		pkt.addPayload(payload);
   		return pkt;
	}

	
	private ExtensionHeader createExtensionHeader(NpHeader header, NmxField state) {
		// state is null for pseudo packets.
		return new ExtensionHeader(header,  new Triple(PredefinedTokens.NMX_TERMS_CONFIG_STATE, state, false));
	}


	/** 
	 * Get the triples of the most recent metadata packet from the store.
	 * @return the metadata triples, or null if the store has no metadata packet
	 * @throws IOException 
	 * @throws StoreException 
	 */
	private Collection getMetadata() throws StoreException, IOException {
		BandId bandId = new BandId(MyInstrumentId.get(), PredefinedTokens. BAND_CONFIG_META);
		NPPacket pkt = getDefaultStore().getMostRecentPacket(bandId);
		if (pkt == null) {
			return null;
		}
		return pkt.getTriples().getTriples();
	}


	/**
	 * True when the data packet must be written. A missing old packet counts as a change. state
	 * must not be null.
	 */
	private boolean configChanged(NPPacket oldPacket, TriplesBundle data, TriplesBundle metadata, NmxField state) throws StoreException, IOException {
		// If there was no old config, save new one.
		if (oldPacket == null) return true;
		// If the user opened the store and the metadata has changed, save prior to writing any packets of data.
		if ( state.equals(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED) && metadataChanged(metadata)) {
			return true;
		}
		TriplesBundle oldTriples = getPayloadTriples(oldPacket);
		// Add triples to a set to guard against the possibility of two triples having the same 
		// start and end (ie. duplicates)
		HashSet set = new HashSet (data.getTriples());
		// Every old triple must still be present, and every new triple must be in the old set.
		Iterator iter = oldTriples.getTriples().iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			boolean b = set.contains(obj);
			if (!b) {
				Log.debug(this, 333, ("Config obj: "+ obj.toString() + " is not in old set."));
				return true;
			};
		}
		if (!new HashSet(oldTriples.getTriples()).containsAll(set)) return true;

		// Last save was APPLY and this is a COMMIT: always need to save config
		NmxField oldStateField = getConfigState(oldPacket);
		// A missing or blank state on the last packet is treated as a change.
		String oldState = oldStateField == null ? null : oldStateField.toString();
		if (oldState == null || oldState.trim().length() == 0 ) {
			Log.warning(this, 334, "State of last config undefined; save current config.");
			return true;
		}
		if (PredefinedTokens. NMX_CONFIG_STATE_APPLY.equals(oldStateField) && PredefinedTokens. NMX_CONFIG_STATE_COMMIT.equals(state)) {
			return true;
		}
		return false;
	}

	private  TriplesBundle getPayloadTriples(NPPacket oldPkt) {
		//  guess an amount 
		TriplesBundle oldTriples = TriplesBundle.load(50);
		Iterator iter = oldPkt.getPayloads().iterator();
		while (iter.hasNext()){
			RDFPayload payload = (RDFPayload) iter.next();
			Iterator iter2 = payload.getTriples().iterator();
			while(iter2.hasNext()) oldTriples.addTriple((Triple)iter2.next());
		}
		return oldTriples;
	}

	/**
	 * Returns the object of the first extension header with the config-state predicate. Returns
	 * null if there are no headers or none match.
	 */
	public static NmxField getConfigState(NPPacket packet){
		// TODO: Belongs in ConfigPacket class. s/b in resourceutil or something
		Iterator iter;
		List list = packet.getExtHeaders();
		NmxField oldState = null;
		if (list != null){
			iter = list.iterator();
			while(iter.hasNext()){
				ExtensionHeader header = (ExtensionHeader)iter.next();
				if(PredefinedTokens. NMX_TERMS_CONFIG_STATE.equals( header.getPredicateField())){ 
					oldState =  header.getObjectField();
					break; //found what we are looking  for;
				}
			}
		}
		return oldState;
	}
	
	/**
	 * Compares as multisets. For example, old {a, b} and new {a, c} have equal sizes, but b is
	 * missing, so the result is true. No stored metadata packet also counts as a change.
	 */
	private boolean metadataChanged(TriplesBundle newMetadata) throws StoreException, IOException {
		Collection oldMetadata = getMetadata();
		if ((oldMetadata == null) || (oldMetadata.size() != newMetadata.size())) {
			return true;
		}
		HashSet set = new HashSet(newMetadata.getTriples());
		Iterator it = oldMetadata.iterator();
		while (it.hasNext()) {
			Object triple = it.next();
			if (!set.contains(triple)) {
				return true;
			}
			// Removing matched triples makes a duplicate in the old metadata count as a change,
			// since the set holds it only once.
			set.remove(triple);
		}
		return (set.size() == 0) ? false : true;
	}

	// TODO: Move sequence nnumber to single
	// packet class.  Return a new packet all the while hiding the internals.
	private void incrementSequenceNumber() throws Exception {
		// Saved immediately so that after a restart numbering continues from the last value used.
		int newSequenceNumber = getSequenceNumber() + 1;
		m_sequenceNumber.setValueIfValid(new NmxString(String.valueOf(newSequenceNumber)));
		writeToFile();
	}

	private void incrementMetaSequenceNumber() throws Exception {
		int newSequenceNumber = getMetaSequenceNumber() + 1;
		m_metaSequenceNumber.setValueIfValid(new NmxString(String.valueOf(newSequenceNumber)));
		writeToFile();
	}

	private int getSequenceNumber() {
		return Integer.parseInt(m_sequenceNumber.getValue().getString());
		
	}

	private int getMetaSequenceNumber() {
		return Integer.parseInt(m_metaSequenceNumber.getValue().getString());
	}
	
	protected void writeToFile() {
		// TODO: move to super as 'StoreFileUtil'
		// the file name and directory are passed in
		// the resource constains it's fully qualified location.
		try {
			// A relative directory, resolved against the working directory. It is the same
			// "config" directory ConfigServiceApollo uses by default.
			File dir = new File(SEQUENCE_NUMBER_FILE_DIRECTORY);
			if (!dir.exists()) dir.mkdirs();
			FileOutputStream file = new FileOutputStream(new File(dir, SEQUENCE_NUMBER_FILE_NAME));
			try {
				// TODO: Get rid of the rdfinfo and just write directly.
				ResourceInfo theRdf = new ResourceInfo();
				// Both counters are written every time, replacing the whole file.
				m_sequenceNumber.addRdf(theRdf, null);
				m_metaSequenceNumber.addRdf(theRdf, null);
				file.write(theRdf.getDataTriples().write(new TurtleWriter(false)));
				file.flush();
			} finally {
				file.close();
			}
		} catch (Exception e) {
			// Failure is only logged. The in-memory counters keep their new values.
			if (Log.isError()) Log.error(this, 3, " Problem writing sequence number to file: ", e);
		}
	}

	protected void loadSequenceNumbersFromFile() {
		NmxField currentValue = null;
		try {
			// Both resources start at 0, so any later failure leaves the defaults in place for
			// writeToFile.
			createSequenceNumberResource();
			createMetadataSequenceNumberResource();
			// A missing file ends in the IOException branch, which writes the defaults and so
			// creates the file.
			InputStream reader = new FileInputStream(new File(SEQUENCE_NUMBER_FILE_DIRECTORY, SEQUENCE_NUMBER_FILE_NAME));
			TriplesBundle data;
			try {
				data = TriplesBundle.load(new TurtleReader(), reader);
			} finally {
				reader.close();
			}
			ResourceInfo rdf = new ResourceInfo(data);
			currentValue = rdf.getValue(m_sequenceNumber.getUri());
			if (currentValue == null) {
				if (Log.isVerbose()) Log.verbose(this,19, "Using default data sequence number");
				m_sequenceNumber.setValueIfValid(new NmxString (String.valueOf(DEFAULT_SEQUENCE_NUMBER)));
				writeToFile();
			} else {
			m_sequenceNumber.setValueIfValid(currentValue);
			}
			currentValue = rdf.getValue(m_metaSequenceNumber.getUri());
			if (currentValue == null) {
				if (Log.isVerbose()) Log.verbose(this,20, "Using default meta sequence number");
				m_metaSequenceNumber.setValueIfValid(new NmxString ( String.valueOf(DEFAULT_SEQUENCE_NUMBER)));
				writeToFile();
			} else {
				m_metaSequenceNumber.setValueIfValid(currentValue);
			}
		}catch (ValidationException e) {
			// currentValue is the rejected value. A data number already accepted is kept and
			// written alongside the default meta number.
			Log.warning(this, 65,"Invalid sequence number: " + currentValue + " - using default.");
			writeToFile();
		} catch (IOException e) {
			Log.warning(this, 9,  "Could not read config sequence number file - using default.");
			writeToFile();
		} catch (Exception e) {
			Log.error(this, 10, "Error parsing sequence number - using default.");
			writeToFile();
		}
	}

	private void createMetadataSequenceNumberResource() throws ValidationException {
		m_metaSequenceNumber = new ConfigResource(new NmxString(CONFIG_META_SEQUENCE_NUMBER), NmxSchema.TYPE_METASEQUENCENUMBER, true);
		m_metaSequenceNumber.setValueIfValid(new NmxNumber(DEFAULT_SEQUENCE_NUMBER));
		m_metaSequenceNumber.setLabel("MetaSequenceNumber");
		m_metaSequenceNumber.setComment("Configuration MetatData Sequence Number - DO NOT MODIFY.");
	}

	private void createSequenceNumberResource() throws ValidationException {
		m_sequenceNumber = new ConfigResource(new NmxString(CONFIG_SEQUENCE_NUMBER), NmxSchema.TYPE_SEQUENCENUMBER , true);
		m_sequenceNumber.setValueIfValid(new NmxNumber(DEFAULT_SEQUENCE_NUMBER));
		m_sequenceNumber.setLabel(new NmxString("SequenceNumber"));
		m_sequenceNumber.setComment(new NmxString("Configuration Data Sequence Number - DO NOT MODIFY."));
		m_sequenceNumber.setComment("Configuration Data Sequence Number - DO NOT MODIFY.");
	}
}
