/*
 * Keeps the download status of one store within a project: a map from instrument to per-instrument
 * status, a store ID and an optional message. Callers record and query ranges through synchronized
 * methods. Each of them finds or creates the instrument status, then its channel status, and
 * delegates to it. The whole state is written as RDF triples under a subject built from the
 * project ID and serialized to a binary file named after the project and the store. It is read
 * back through the same subject, either at construction or through loadFile.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.apollo.server.FileLocationServiceFinder;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StoreStatus implements WriteToRdf, Visitable {

	// Map of InstrumentIds to InstrumentStatus
	private final Map<InstrumentId, InstrumentStatus> m_instruments;
	
	/**
	 * Set from the constructor argument, or from the file's store-ID part when loaded. It also
	 * names the status file, so changing it changes which file getFile returns.
	 */
	private String m_storeId;
	private final NmxField m_projectId;		// the ID of the project we are a store for
	/**
	 * Optional note. When it is null no message part is written, and loading a file without a
	 * message part leaves it unchanged.
	 */
	private String m_message;
	
	StoreStatus(String storeId, NmxField projectId) {
		m_instruments = new HashMap<InstrumentId, InstrumentStatus>();
		m_projectId = projectId;
		// The store ID must be set before getFile, which builds the file name from it. If the file
		// exists, loading then replaces this ID with the one stored in the file.
		setStoreId(storeId);
		
		// getFile also creates the status directory when it is missing, so constructing a status
		// with no file still has that effect.
		File statusFile = getFile();
		if (statusFile.exists()) {
			// Load errors are logged and thrown by loadFile, so no half-loaded status is
			// constructed.
			loadFile(statusFile);
		}
	}
	
	/**
	 * Read a StoreStatus from its file.
	 * 
	 * @param statusFile
	 */
	StoreStatus(File statusFile, NmxField projectId) {
		// Here the store ID comes only from the file. If loading fails the error is logged and
		// thrown, so no status without a store ID is constructed.
		m_instruments = new HashMap<InstrumentId, InstrumentStatus>();
		m_projectId = projectId;
		
		if (statusFile.exists()) {
			loadFile(statusFile);
		} else {
			throw new IllegalArgumentException("Store status file " + statusFile.getAbsolutePath() +
					" does not exist");
		}
	}
	
	/**
	 * Finds the status for an instrument, or creates and registers an empty one. Even the query
	 * methods below therefore add an entry for an unseen instrument, and that entry is written on
	 * the next save.
	 */
	protected InstrumentStatus getInstrumentStatus(InstrumentId instrument) {
		InstrumentStatus status = m_instruments.get(instrument);
		if (status == null) {
			status = new InstrumentStatus(instrument);
			addInstrumentStatus(status);
		}
		return status;
	}
	
	protected void addInstrumentStatus(InstrumentStatus status) {
		// Keyed by the status's own instrument ID. A second status with the same ID replaces the
		// first, so when duplicate instrument parts are loaded the last one read wins.
		m_instruments.put(status.getInstrumentId(), status);
	}
	
	public String getStoreId() {
		return m_storeId;
	}
	
	public void setStoreId(String storeId) {
		m_storeId = storeId;
	}
	
	protected Map<InstrumentId, InstrumentStatus> getInstrumentStatusMap() {
		// Returns the live map rather than a copy, and without locking; equals uses it to compare
		// two stores.
		return m_instruments;
	}
	
	public List<InstrumentStatus> getInstrumentStatusList() {
		// A snapshot copy, so the write and visit loops iterate a list unaffected by later map
		// changes. The order follows the hash map and is not stable.
		return new ArrayList<InstrumentStatus>(m_instruments.values());
	}
	
	/**
	 * The same subject is used to write and to load, so a file written here can be read back by
	 * load(MetaBundle). The store is named under the project id without the project status part:
	 * each part of a time range's status joins this subject with the instrument, channel and time
	 * range indexes in one multi-field of at most 22 bytes, in which a channel's time range index
	 * can so reach four digits.
	 */
	private NmxField getSubject() {
		return MultiField.get(m_projectId, RESOURCE_PROJECT_STATUS_STORE);
	}
	
	/**
	 * The status file, named from the normalized project ID and store ID.
	 * Creates the parent directory if it does not exist.
	 */
	File getFile() {
		// The name is <normalized project ID>_<normalized store ID>, placed in the status
		// directory given by the file location service.
		StringBuffer filename = new StringBuffer(ProjectStatus.normalize(m_projectId.getString()));
		filename.append('_');
		filename.append(ProjectStatus.normalize(m_storeId));
		File statusFile = new File(FileLocationServiceFinder.get().getStatusDirectory(), filename.toString());
		if (!statusFile.getParentFile().exists()) {
			statusFile.getParentFile().mkdirs();
		}
		return statusFile;
	}
	
    public synchronized void writeStatusToFile() throws IOException {
    	File statusFile = getFile();
    	writeStatusToFile(statusFile);
	}

    synchronized void writeStatusToFile(File statusFile) throws IOException {
		FileOutputStream stream = null;
		try {
			// The bundle is fully serialized into memory before the file is opened, so a failure
			// while building or encoding it leaves the existing file as it was. Opening the stream
			// truncates the file.
			MetaBundle bundle = new MetaBundle();
			addTriples(getSubject(), bundle);
			BinaryRdfWriter writer = new BinaryRdfWriter();
			byte[] bytes = writer.write(bundle);
			stream = new FileOutputStream(statusFile);
			stream.write(bytes);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
    }
    
	/**
	 * Adds the meta-triples describing this store status to the supplied MetaBundle,
	 * as a new part of it.
	 * 
	 * @param subject
	 * @param bundle
	 *            the MetaBundle to add the triples to.
	 */
	public synchronized void addTriples(NmxField subject, MetaBundle bundle) {
		// Parts are added as type, store ID, optional message, then one part per instrument.
		// Loading finds them by type rather than by position.
		bundle.setType(subject, NMX_TYPE_PROJECT_STATUS_STORE);
		addStoreIdTriples(subject, bundle);
		addMessageTriples(subject, bundle);
        addInstrumentStatusTriples(subject, bundle);
	}
	
	protected void addStoreIdTriples(NmxField subject, MetaBundle bundle) {
		NmxField idField = MultiField.get(subject, RESOURCE_PROJECT_STATUS_STORE_ID);
		// Linking the ID field to the store subject as a part is what lets loadStoreIdTriples find
		// it by type.
		bundle.addPart(subject, idField);
		
		bundle.setType(idField, NMX_TYPE_PROJECT_STATUS_STORE_ID);
		    	    	
    	Triple triple = new Triple(idField, PredefinedTokens.RDF_VALUE, NmxFieldFactory.load(getStoreId()), true);
    	bundle.addTriple(triple);
	}
	
	protected void addInstrumentStatusTriples(NmxField subject, MetaBundle bundle) {
		// Instruments are numbered from 1 in the list's iteration order, e.g. three instruments
		// get parts 1, 2 and 3. The number only keeps the subjects distinct and may map to
		// different instruments from one write to the next.
		int instrumentCounter = 1;
		for(InstrumentStatus instrumentStatus : getInstrumentStatusList()) {
			NmxField instrumentStatusField = MultiField.get(subject, RESOURCE_PROJECT_STATUS_INSTRUMENT,
					IntegerField.get(instrumentCounter ));
			bundle.addPart(subject, instrumentStatusField);
			instrumentStatus.addTriples(instrumentStatusField, bundle);
			instrumentCounter++;
		}
	}
    
    protected void addMessageTriples(NmxField subject, MetaBundle bundle) {
		// No part is written for a null message, which loadMessageTriples reads back as no
		// message.
		if (m_message != null) {
			NmxField messageField = MultiField.get(subject, RESOURCE_PROJECT_STATUS_MESSAGE);
			bundle.addPart(subject, messageField);
			
			bundle.setType(messageField, NMX_TYPE_PROJECT_STATUS_MESSAGE);
			// Written as an NmxString, which the cast in loadMessageTriples relies on.
			Triple messageTriple = new Triple(messageField, PredefinedTokens.RDF_VALUE, new NmxString(m_message), true);
			bundle.addTriple(messageTriple);
		}
    }

	/**
	 * Loads this StoreStatus from the provided file.
	 * 
	 * @param file
	 *            the file to reload from.
	 */
	void loadFile(File file) {

		// Any failure while opening, decoding or loading is logged and rethrown as
		// IllegalStateException carrying the path. A failed close is only warned about.
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
			BinaryRdfReader reader = new BinaryRdfReader();
			TriplesBundle triples = reader.read(stream);
			MetaBundle bundle = new MetaBundle(triples);
			load(bundle);
		} catch (Exception e) {
			Log.error(this, 1, "Could not load status", e);
			throw new IllegalStateException("Could not load status from " + file.getAbsolutePath(), e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Log.warning(this, 3, "Unable to close status file " + file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Load this StoreStatus from a MetaBundle
	 * @param bundle
	 * @throws RdfException 
	 */
	void load(MetaBundle bundle) throws RdfException {
		// Uses the same subject as the writer, built from this status's project ID, so the file is
		// read under the subject it was written for.
		load(getSubject(), bundle);
	}

	/**
	 * Load this StoreStatus from a MetaBundle.
	 * 
	 * @param bundle
	 * @param subject
	 *            the subject of the StoreStatus in the Bundle.
	 * @throws RdfException 
	 */
	public void load(NmxField subject, MetaBundle bundle) throws RdfException {
		// Reads into the existing map without clearing it. Loading into a status that already
		// holds instruments therefore merges them, with loaded entries replacing those of the same
		// ID.
		bundle.checkType(subject, NMX_TYPE_PROJECT_STATUS_STORE);

		loadStoreIdTriples(subject, bundle);
		loadInstrumentStatusTriples(subject, bundle);
		loadMessageTriples(subject, bundle);
	}

	private void loadStoreIdTriples(NmxField subject, MetaBundle bundle) throws MultipleValuesException {
		// The value of the store-ID part, converted with toString, replaces any store ID set by
		// the constructor.
		NmxField privateChannelIdNameField = bundle.getSinglePartOfType(subject, NMX_TYPE_PROJECT_STATUS_STORE_ID);
		NmxField privateChannelNameValue = bundle.getValue(privateChannelIdNameField);
		setStoreId(privateChannelNameValue.toString());
	}
	
	private void loadInstrumentStatusTriples(NmxField subject, MetaBundle bundle) throws RdfException {
		List<NmxField> instrumentStatusFields = bundle.getPartsOfType(subject, NMX_TYPE_PROJECT_STATUS_INSTRUMENT);
		
		for (NmxField instrumentStatusField : instrumentStatusFields) {
			// Each instrument part is decoded by the InstrumentStatus constructor from the same
			// bundle.
			InstrumentStatus status = new InstrumentStatus(instrumentStatusField, bundle);
			addInstrumentStatus(status);
		}
	}
	
	private void loadMessageTriples(NmxField subject, MetaBundle bundle) throws MultipleValuesException {
		List<NmxField> messageFields = bundle.getPartsOfType(subject, NMX_TYPE_PROJECT_STATUS_MESSAGE);
		// No message part leaves m_message unchanged; more than one is rejected, because only one
		// message is kept.
		if (messageFields.size() == 0) {
			return;
		}
		
		if (messageFields.size() > 1) {
			throw new MultipleValuesException("Store status resource had " + messageFields.size() + " message parts");
		}
		
		NmxField messageField = messageFields.get(0);
		m_message = ((NmxString) bundle.getValue(messageField)).getString();
	}
	
	@Override
	public boolean equals(Object other) {
	    if (other == this) {
	        return true;
	    }
		if (!(other instanceof StoreStatus)) {
			return false;
		}
		
		// Equality covers only the store ID, compared null-safely, and the instrument map; the
		// message and project ID are ignored.
		StoreStatus o = (StoreStatus) other;
		return (o.getStoreId() == null ? getStoreId() == null : o.getStoreId().equals(getStoreId())) &&  
		       o.getInstrumentStatusMap().equals(getInstrumentStatusMap());
	}
	
	
	@Override
	public String toString() {
		return "StoreStatus: " + getStoreId();
	}
	
	public synchronized void setMessage(String message) {
		m_message = message;
	}
	
	public synchronized String getMessage() {
		return m_message;
	}
	
	/**
	 * This and each recording or query method below lock this status, find or create the
	 * instrument status and then the channel status, and delegate to it for the given range.
	 */
	public synchronized void initializeStatusInfo(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).initializeStatusInfo(timeRange);
	}
	
	public synchronized void removeRange(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).removeRange(timeRange);
	}

	public synchronized boolean addDownloadedSubRange(InstrumentId instrument, NmxField channel,
			TimeRange timeRange, TimeRange subRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).addDownloadedSubRange(timeRange,
				subRange);
	}

	public synchronized void addFailureSubRange(InstrumentId instrument, NmxField channel,
			TimeRange originalRange, TimeRange failureRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).addFailureSubRange(originalRange,
				failureRange);
	}
	
	public synchronized void removeFailureSubRange(InstrumentId instrument, NmxField channel,
			TimeRange originalRange, TimeRange failureRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).removeFailureSubRange(originalRange, 
				failureRange);
	}

	public synchronized List<TimeRange> getFailureSubRanges(InstrumentId instrument, NmxField channel,
			TimeRange originalRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).getFailureSubRanges(originalRange);
	}

	public synchronized void addNotAvailableSubRange(InstrumentId instrument, NmxField channel,
			TimeRange originalRange, TimeRange notAvailableRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).addNotAvailableSubRange(originalRange,
				notAvailableRange);
	}
	
	public synchronized void removeNotAvailableSubRange(InstrumentId instrument, NmxField channel,
			TimeRange originalRange, TimeRange notAvailableRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).removeNotAvailableSubRange(originalRange, 
				notAvailableRange);
	}

	public synchronized List<TimeRange> getRetrievableRanges(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).getRetrievableRanges(timeRange);
	}

	public synchronized List<TimeRange> getDataNotAvailableRanges(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).getDataNotAvailableRanges(timeRange);
	}
	
	public synchronized int incrementRetrievalCount(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).incrementRetrievalCount(timeRange);
	}

	public synchronized int getRetrievalCount(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		return getInstrumentStatus(instrument).getChannelStatus(channel).getRetrievalCount(timeRange);
	}

	public synchronized void setComplete(InstrumentId instrument, NmxField channel,
			TimeRange timeRange) {
		getInstrumentStatus(instrument).getChannelStatus(channel).setComplete(timeRange);
	}
	
	public synchronized Set<ChannelTimeRange> getIncompleteTimeRanges() {
		// Collected in a HashSet, so equal entries from the channels are kept once.
		Set<ChannelTimeRange> jobs = new HashSet<ChannelTimeRange>();
		
		for (InstrumentStatus instrumentStatus : getInstrumentStatusList()) {
			for (ChannelStatus channelStatus : instrumentStatus.getChannelStatusList()) {
				jobs.addAll(channelStatus.getIncompleteTimeRanges(instrumentStatus.getInstrumentId(), 
						channelStatus.getChannel()));
			}
		}
		
		return jobs;
	}
	
	@Override
	public synchronized void accept(ProjectStatusVisitor visitor) {
		// The visitor sees this store first, then each instrument's accept is called in hash map
		// order.
		visitor.visit(this);
		for (InstrumentStatus station : m_instruments.values()) {
			station.accept(visitor);
		}
	}
}
