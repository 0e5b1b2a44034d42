/*
 * Keeps the retrieval stores and the store specifications that can reopen them, acting as the
 * registry service. Specifications live in an in-memory set that is mirrored into a configuration
 * library and committed through the config service. Once the set grows past a size limit, the
 * entries at the front of the date order are trimmed. Open stores are cached by store id through
 * weak references, and entries whose stores the garbage collector has reclaimed are purged through
 * a reference queue. Whenever a store id enters the cache with no prior entry, metadata packets
 * for its time-series bands are built and passed to data acquisition or to global metadata.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.configuration.registry.StoreResourceRegistry;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadataImpl;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every public method that changes the specification set, the cache or the default and active
 * stores is synchronized on this instance, so those changes are serialized.
 */
public class StoreRegistryImpl implements StoreRegistry {
	private RetrievalStore m_activeRetrievalStore;
	private Store m_defaultStore;
	/**
	 * Known specifications; enforceStoreSpecLimit keeps the size at or below
	 * m_numSpecificationsToKeep after each add, though init loads without that check.
	 */
	private final Set m_storeSpecifications = new HashSet();
	
	private final StoreSpecificationFactory m_specFactory;

	/**
	 * Integer.MAX_VALUE means no practical limit until setStoreSpecificationStorageLimit is
	 * called.
	 */
	private int m_numSpecificationsToKeep = Integer.MAX_VALUE;
	
	/**
	 * Store id to WeakReference; an entry keeps its store only while something else holds the
	 * store strongly, and stale entries stay until cleanUpReferences runs.
	 */
	private final Map m_storeIdToReferenceMap = new HashMap();
	/**
	 * Reverse of the map above; the reference queue hands back only the Reference, and the store
	 * id is needed to remove the forward entry.
	 */
	private final Map m_referenceToStoreIdMap = new HashMap();
	/**
	 * Each WeakReference is registered with this queue, so the garbage collector enqueues it once
	 * its store is cleared.
	 */
	private final ReferenceQueue m_referenceQueue = new ReferenceQueue();
	

	
	/**
	 * Hands itself to GlobalServiceLocator.registerServiceForInit before storing the factory; the
	 * specification set stays empty until init() runs.
	 */
	public StoreRegistryImpl(StoreSpecificationFactory factory) {
		super();
		GlobalServiceLocator.registerServiceForInit(this);
		m_specFactory = factory;
		
	}
	public StoreSpecificationFactory getSpecificationFactory() {
		return m_specFactory;
	}
	public String getServiceName() {
		return "Store Registry";
	}
	
	/**
	 * Loads the persisted specifications without trimming to the limit; specifications equal to
	 * ones already in the set are not duplicated.
	 */
	public synchronized void init() {
		StoreRegistryLibrary library = getStoreRegistryLibrary();	
		m_storeSpecifications.addAll(library.getStoreSpecifications());
	}

	/**
	 * Rejects zero and negatives. Lowering the limit trims at once: with 5 specifications and a
	 * new limit of 3, the two at the front of the date order are removed, and each removal is
	 * committed.
	 */
	public synchronized void setStoreSpecificationStorageLimit(int numSpecifications) {
		if (numSpecifications < 1) {
			throw new IllegalArgumentException("Number of specifications to store must be >= 1");
		}
		m_numSpecificationsToKeep = numSpecifications;
		
		if (m_storeSpecifications.size() > m_numSpecificationsToKeep) {
			enforceStoreSpecLimit();
		}
	}
	
	public int getStoreSpecificationStorageLimit() {
		return m_numSpecificationsToKeep;
	}
	
	/**
	 * Closes each cached store whose reference is still live; cleared references are skipped, and
	 * the cache entries themselves are left in place.
	 */
	public synchronized void closeAllRetrievalStores() {
		for (Iterator it = m_storeIdToReferenceMap.values().iterator(); it.hasNext();) {
			Reference ref = (Reference) it.next();
			RetrievalStore store = (RetrievalStore) ref.get();
			if (store != null) {
				store.close();
			}
		}
	}

	/**
	 * Stale references are purged first so the cache check sees current entries. The store becomes
	 * active only when none is set explicitly; a default store does not count.
	 */
	public synchronized void addRetrievalStore(RetrievalStore store) {
		cleanUpReferences();
		cacheRetrievalStore(store);
		
		StoreSpecification storeSpec = getSpecificationFactory().load(store);
		addStoreSpecification(storeSpec);		
		
		if (!activeRetrievalStoreExists()) {
			setActiveRetrievalStore(store);
		}
	}

	/**
	 * The limit is checked after the add, so the specification just added can itself be removed if
	 * it sorts first by date.
	 */
	public synchronized void addStoreSpecification(StoreSpecification spec) {
		
		m_storeSpecifications.add(spec);
		addStoreSpecificationToConfig(spec);
		
		
		//check to see if we are storing too much
		if (m_storeSpecifications.size() > m_numSpecificationsToKeep) {
			enforceStoreSpecLimit();
		}
	}
	/**
	 * Specifications already in the library are not re-added or re-committed. A failed commit is
	 * only logged, so the in-memory set keeps the specification even when the persisted copy does
	 * not.
	 */
	private void addStoreSpecificationToConfig(StoreSpecification spec) {
		Collection storeSpecs = getStoreRegistryLibrary().getStoreSpecifications();
		if (storeSpecs.contains(spec)) {
			return;
		}
		getStoreRegistryLibrary().addStoreSpecification(spec);
		//persist to the configuration service
		try {
			ConfigServiceFinder.get().commitChanges(getStoreRegistryLibrary());
		} catch (CommitException e) {
			Log.error(this,1,"Error committing added store spec",e);
		}
	}

	/**
	 * Removes the specification from the library and the set, then commits once; a commit failure
	 * is logged, not thrown.
	 */
	public synchronized void removeStoreSpecification(StoreSpecification spec) {
		getStoreRegistryLibrary().removeStoreSpecification(spec);
		m_storeSpecifications.remove(spec);
		//persist to the configuration service
		try {
			ConfigServiceFinder.get().commitChanges(getStoreRegistryLibrary());
		} catch (CommitException e) {
			Log.error(this,2,"Error committing removed store spec",e);
		}		
	}
	/**
	 * Each specification is removed from the library one at a time, then the set is cleared and a
	 * single commit persists all the removals.
	 */
	public synchronized void removeAllStoreSpecifications() {
		for (Iterator iter = m_storeSpecifications.iterator(); iter.hasNext();) {
			StoreSpecification element = (StoreSpecification) iter.next();
			getStoreRegistryLibrary().removeStoreSpecification(element);
		}
		m_storeSpecifications.clear();
		//persist to the configuration service
		try {
			ConfigServiceFinder.get().commitChanges(getStoreRegistryLibrary());
		} catch (CommitException e) {
			Log.error(this,3,"Error committing removed store spec",e);
		}		
	}
	
	/**
	 * Specifications not in the set are only logged. Removing before touch() and adding back
	 * afterwards keeps the HashSet able to find the specification if touch() changes its hash.
	 */
	public synchronized void touchStoreSpecification(StoreSpecification spec) {		
		if (!m_storeSpecifications.contains(spec)) {
			Log.info(this,4,"Cannot touch StoreSpecification " 
					+ spec
					+ " since it is not currently in the registry");
			return;
		}
		
		m_storeSpecifications.remove(spec);
		spec.touch();
		m_storeSpecifications.add(spec);
		getStoreRegistryLibrary().touchStoreSpecification(spec);
		//persist to the configuration service
		try {
			ConfigServiceFinder.get().commitChanges(getStoreRegistryLibrary());
		} catch (CommitException e) {
			Log.error(this,5,"Error committing touched store spec",e);
		}		
	}
	
	
	/**
	 * Read-only live view, not a copy: later adds and removes show through it, and it is returned
	 * without locking.
	 */
	public Collection getStoreSpecifications() {
		return Collections.unmodifiableCollection(m_storeSpecifications);
	}

	public synchronized Store getDefaultStore() throws NoStoreException {
		if (m_defaultStore == null) throw new NoStoreException();
		return m_defaultStore;
	}

	public synchronized boolean defaultStoreExists() {
		return m_defaultStore != null;
	}

	/**
	 * Caches the store, but unlike setActiveRetrievalStore it adds no specification for it.
	 */
	public synchronized void setDefaultStore(Store store) {
		m_defaultStore = store;
		cacheRetrievalStore(store);
		
	}

	/**
	 * Passing null clears the active store. A specification is added only when caching finds no
	 * earlier entry for the store id, so reselecting a store that is already cached adds nothing.
	 */
	public synchronized void setActiveRetrievalStore(RetrievalStore retrievalStore) {
		m_activeRetrievalStore = retrievalStore;
		if (retrievalStore != null) {
			if (cacheRetrievalStore(retrievalStore)) {
				//it was never added before, so add its store spec
				addStoreSpecification(getSpecificationFactory().load(retrievalStore));
			}
		}
	}

	/**
	 * Falls back to the default store when no active store is set; throws only when both are null.
	 */
	public synchronized RetrievalStore getActiveRetrievalStore() throws NoStoreException {
		if (m_activeRetrievalStore == null && m_defaultStore == null) throw new NoStoreException("No Active Retrieval Store Selected", "No Active Store"); 
		else if(m_activeRetrievalStore == null) return m_defaultStore;
		
		return m_activeRetrievalStore;
	}
	
	/**
	 * Ignores the default-store fallback that getActiveRetrievalStore applies.
	 */
	public synchronized boolean activeRetrievalStoreExists() {
		return m_activeRetrievalStore != null;
	}

	
	/**
	 * Counts cache entries, including ones whose stores were reclaimed but not yet purged.
	 */
	public synchronized boolean hasAnyRetrievalStores() {
		return m_storeIdToReferenceMap.size() > 0;
	}
	
	/**
	 * Purges stale references, then gathers each specification's stores, opening and caching any
	 * not yet cached. The HashSet drops a store that is reached through two specifications.
	 */
	public synchronized Collection getRetrievalStores(Collection specifications)
			throws NoStoreException {
		cleanUpReferences();
		Collection result = new HashSet();

		for (Iterator it = specifications.iterator(); it.hasNext();) {
			StoreSpecification spec = (StoreSpecification) it.next();
			result.addAll(getRetrievalStoresWithoutAdd(spec));
		}
		
		return result;
	}
	
	/**
	 * Adds the default store, then the active store unless it is the same object as the default,
	 * so both appear even when no specification covers them.
	 */
	public synchronized Collection getAllRetrievalStores() throws NoStoreException {
		Collection result = getRetrievalStores(m_storeSpecifications);
		
		//add the default store if necessary
		if (defaultStoreExists()) {
			result.add(getDefaultStore());
		}
		if ((!defaultStoreExists() && activeRetrievalStoreExists())
				|| (defaultStoreExists() && activeRetrievalStoreExists()
				&& getDefaultStore() != getActiveRetrievalStore())) {
				result.add(getActiveRetrievalStore());		
		}		

		return result;
	}
	
	/**
	 * Not synchronized itself; the lookup it calls is.
	 */
	public RetrievalStore getRetrievalStore(String storeId)
			throws NoStoreException {
		RetrievalStore retrievalStore = getRetrievalStoreOrNull(storeId);
		if (retrievalStore == null) throw new NoStoreException("No Store: " + storeId,"No Store Found");
		return retrievalStore;
	}
	
	/**
	 * Unlike the collection overload, this does not purge stale references first.
	 */
	public synchronized Collection getRetrievalStores(StoreSpecification specification) {
		return getRetrievalStoresWithoutAdd(specification);
	}


	/**
	 * Sorts a copy with StoreSpecificationDateComparator and removes the first (size minus limit)
	 * entries: 7 specifications with a limit of 5 remove sorted positions 0 and 1. The count is
	 * fixed before the loop because each removal shrinks the set, and each removal commits
	 * separately.
	 */
	private synchronized void enforceStoreSpecLimit() {
		//too many store specs to save to configuration
		if (m_storeSpecifications.size() > m_numSpecificationsToKeep) {
			List currentStoreSpecs = new ArrayList();
			//sort the store specifications by date
			currentStoreSpecs.addAll(m_storeSpecifications);
			Collections.sort(currentStoreSpecs, new StoreSpecificationDateComparator());
			//get the oldest specifications to remove
			int numSpecsToRemove = m_storeSpecifications.size() - m_numSpecificationsToKeep;
			for (int i = 0; i < numSpecsToRemove; i++) {
				removeStoreSpecification((StoreSpecification) currentStoreSpecs.get(i));
			}
		}
	
	}
	
	/**
	 * For each opener, reuses the cached store with its id or opens a new one. A newly opened
	 * store is cached, which can add metadata, and an opener that returns null contributes
	 * nothing.
	 */
	private Collection getRetrievalStoresWithoutAdd(StoreSpecification specification) {
		Collection openers = specification.getStoreOpeners();
		Collection result = new ArrayList(openers.size());

		for (Iterator it = openers.iterator(); it.hasNext();) {
			StoreOpener opener = (StoreOpener) it.next();
			RetrievalStore store = getRetrievalStoreOrNull(opener
					.getStoreId());
			if (store == null) {
				store = opener.openRetrievalStore();
				if (store != null) {
					cacheRetrievalStore(store);
					result.add(store);
				} 
			} else {
				result.add(store);
			}
		}
		
		return result;
	}
	
	/**
	 * A fresh WeakReference replaces any earlier one for the id. Returns true and adds metadata
	 * only when the id had no entry, which includes ids purged after their stores were reclaimed.
	 */
	private boolean cacheRetrievalStore(RetrievalStore store) {
		WeakReference reference = new WeakReference(store,
				m_referenceQueue);
		String storeId = store.getStoreId();
		Object object = addReferenceToMaps(storeId, reference);
		if (object == null) addStoreToMetadata(store);
		return object == null;
	}
	
	/**
	 * Returns the reference previously mapped to the id, or null. The old reference's reverse
	 * entry stays until the queue reports it.
	 */
	private Object addReferenceToMaps(String storeId,
			WeakReference reference) {
		Object object = m_storeIdToReferenceMap.put(storeId, reference);
		m_referenceToStoreIdMap.put(reference, storeId);
		return object;		
	}
	
	
	private void removeReferenceFromMaps(Object storeId, Reference ref) {
		// remove the reference map entry for this Reference instance
		m_referenceToStoreIdMap.remove(ref);

		// remove the entry for the store ID as well, unless it now holds a newer reference
		if (m_storeIdToReferenceMap.get(storeId) == ref) {
			m_storeIdToReferenceMap.remove(storeId);
		}
	}
	
	// purges References cleared by the GC from the two maps
	private synchronized void cleanUpReferences() {
		Reference ref;
		while ((ref = m_referenceQueue.poll()) != null) {
			// The id comes from the reverse map, since the queue yields only the Reference.
			Object storeId = m_referenceToStoreIdMap.get(ref);
			
			removeReferenceFromMaps(storeId, ref);
		}
	}

	/**
	 * Null when the id is unknown or its store has been reclaimed.
	 */
	private synchronized RetrievalStore getRetrievalStoreOrNull(String storeId) {
		Reference storeReference = getRetrievalStoreReference(storeId);
		if (storeReference == null || storeReference.get() == null) {
			return null;
		}
		
		return (RetrievalStore) storeReference.get();
	}
	
	/**
	 * Protected so a subclass can change how a store id maps to its reference; reads the map
	 * without purging.
	 */
	protected Reference getRetrievalStoreReference(String storeId) {
		Reference storeReference =( Reference) m_storeIdToReferenceMap.get(storeId);
		return storeReference;
	}
	
	/**
	 * Any exception is logged as a warning, so caching a store never fails because of metadata.
	 */
	private void addStoreToMetadata(final RetrievalStore store) {
		try {			
			addMetadataForTimeSeries(store);
			
		} catch (Exception e) {
			Log.warning(this,6,"Could not add metadata for Store: " + store.getId(),e);
		}
	}

	protected GlobalMetadata getGlobalMetadata() {		
		return ((MetadataLocator)GlobalServiceLocator.getServiceLocator()).getMetadata();
	}	
	
	/**
	 * Looked up afresh on each call from the resource registry for MyInstrumentId, so every call
	 * works on whatever library the config service currently holds.
	 */
	private StoreRegistryLibrary getStoreRegistryLibrary() {
		StoreRegistryLibrary library = ((StoreResourceRegistry)ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get())).getStoreRegistryLibrary();	
		return library;
	}	

	/**
	 * Builds one metadata packet for each time-series band whose metadata band is absent from the
	 * same store's band list.
	 */
	private void addMetadataForTimeSeries(RetrievalStore pipe) {
		List bandIds = pipe.getTimeSeriesBandIds();
		// One timestamp shared by every packet built in this call.
		long time = (System.currentTimeMillis() * 1000000L);
		
		for (Iterator iter = bandIds.iterator(); iter.hasNext();) {

			BandId bandId = (BandId) iter.next();
			if (!bandId.isTimeSeries()) continue;
				
			BandId metaBandId = InstrumentMetadataImpl.getMetadataBandId(bandId);			
			
			//skip bands whose metadata band is already in the store
			if (bandIds.contains(metaBandId)) continue;
			NPPacket pkt = NpPacketFactory.instance().create(1,
					-1,
					time,
					metaBandId,
					null);
			RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(pkt.getHeader(), 
					PredefinedTokens.PAYLOAD_META);
			pkt.addPayload(payload);

			InstrumentId instrumentId = bandId.getDataSource();
			
			// Substring match on the band's string form, tried for series 1, then 2, then 3; the
			// first match wins.
			if (bandId.toString().indexOf(PredefinedTokens.BAND_TIME_SERIES_1.toString()) >= 0) {
				createTimeSeriesMetadata(instrumentId, payload,
						PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_1,							
						PredefinedTokens.BAND_TIME_SERIES_1,1);
			} else if (bandId.toString().indexOf(PredefinedTokens.BAND_TIME_SERIES_2.toString()) >= 0) {
				createTimeSeriesMetadata(instrumentId, payload,
						PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_2,							
						PredefinedTokens.BAND_TIME_SERIES_2,2);				
			} else if (bandId.toString().indexOf(PredefinedTokens.BAND_TIME_SERIES_3.toString()) >= 0) {
				createTimeSeriesMetadata(instrumentId, payload,
						PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_3,							
						PredefinedTokens.BAND_TIME_SERIES_3,3);				
			} 
			// Sent whether or not a branch matched, so a band naming none of the three series
			// yields a packet with an empty RDF payload.
			putMetadataPacket(pkt);
			
			
		}
		
	}
	/**
	 * Routes through data acquisition, tagged with a TimeSeriesMetadataPacketSource for the
	 * packet's band, only when a licence exists with the acquisition feature, a default store is
	 * set and the store is not read-only. Otherwise global metadata processes the packet directly.
	 */
	protected void putMetadataPacket(NPPacket pkt) {
		if (LicenceFinder.get() != null 
				&& LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/acquisition")
				&& defaultStoreExists()
				&& StoreReadOnly.not()) {
    		DataAcquisitionFinder.get().processPacket(pkt, new TimeSeriesMetadataPacketSource(pkt.getBandId()));
		} else {
			getGlobalMetadata().processPacket(pkt);
		}		
	}	
	/**
	 * Fills the payload with triples that link the instrument to its id and type and to the
	 * digitizer, the digitizer to the time-series resource, and that resource to its type, numeric
	 * index, indexed label, band and payload.
	 */
	private void createTimeSeriesMetadata(InstrumentId instrumentId,
			RDFPayload payload, 
			Token timeSeriesToken,
			NmxField bandName,
			int index) {		
		payload.addTriple(new Triple(instrumentId,
			PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,
			instrumentId, false));
		
		payload.addTriple(new Triple(instrumentId, 
				PredefinedTokens.RDF_TYPE, 
				instrumentId.getInstrumentType(),false));			
				
		payload.addTriple(new Triple(instrumentId, 
				PredefinedTokens.DC_HAS_PART,
				PredefinedTokens.RESOURCE_DIGITIZER,false));
		payload.addTriple(new Triple(PredefinedTokens.RESOURCE_DIGITIZER, 
				PredefinedTokens.DC_HAS_PART,
				timeSeriesToken,false));										
		payload.addTriple(new Triple(PredefinedTokens.RESOURCE_DIGITIZER, 
				PredefinedTokens.DC_HAS_PART,
				timeSeriesToken,false));
							
		payload.addTriple(new Triple(timeSeriesToken, 
				PredefinedTokens.RDF_TYPE, 
				PredefinedTokens.NMX_TYPE_TIME_SERIES,false));
		payload.addTriple(new Triple(timeSeriesToken, 
				PredefinedTokens.NMX_TERMS_INDEX, 
				new NmxNumber(index),false));
		IndexedToken labelToken = new IndexedToken(PredefinedTokens.LABEL_TIME_SERIES, index, 1);
		payload.addTriple(new Triple(timeSeriesToken, 
				PredefinedTokens.RDF_LABEL, 
				labelToken, false));
																					
		payload.addTriple(new Triple(timeSeriesToken, 
				PredefinedTokens.NMX_TERMS_BAND, 
				new BandId(instrumentId, bandName).toField(), 
				(byte) 12));
		payload.addTriple(new Triple(timeSeriesToken, 
				PredefinedTokens.NMX_TERMS_PAYLOAD, 
				Token.BLANK_TOKEN,false)); 
	}
	/**
	 * Marks metadata packets as coming from an internal source whose reporting is always off; the
	 * reporting switches do nothing.
	 */
	class TimeSeriesMetadataPacketSource implements InternalPacketSource  {
		
		private final BandId	m_bandId;
		
		public TimeSeriesMetadataPacketSource(BandId band) {
			super();
			m_bandId = band;
		}
		
		/**
		 * @return Returns the metaBandId.
		 */
		public BandId getMetaBandId() {
			return m_bandId;
		}

		public boolean isReportingEnabled() {
			return false;
		}

		/**
		 * Registers itself with whichever registry is passed in.
		 */
		public void register(PacketSourceRegistry registry) {
			registry.registerPacketSource(this);
		}

		public void turnOffReporting() {
			// no-op		
		}

		public void turnOnReporting() {
			// no-op
		}
		
	}

}
