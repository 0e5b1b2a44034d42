/*
 * Keeps a set of store specifications, a default store, and a soft-reference cache of opened
 * retrieval stores keyed by store id, with separate mutexes for the specification set,
 * default-store writes and the two reference maps. Specifications are added directly or by
 * registering a store, whose specification the factory loads. Each addition is mirrored to
 * configuration through the abstract hooks and then trimmed to the storage limit. Retrieval walks
 * each specification's openers. It reuses a cached store while its referent is alive, or else
 * opens and caches a new one and feeds its metadata packets to global metadata. Cleared references
 * are purged from both maps when cleanUpReferences drains the reference queue.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.meta.MetadataSourceWithMissingModel;
import ca.syberia.apollo.core.meta.UpdatableMetadata;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.AbstractMetadata;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractStoreRegistry implements StoreRegistry
{
    private static final String STORE_REGISTRY = "Store Registry";
    private final StoreSpecificationFactory m_specFactory;
    private volatile Store m_defaultStore;
    private final Object m_defaultActiveStoreMutex = new Object();

    /**
     * Integer.MAX_VALUE means trimming removes nothing until a lower limit is set;
     * setStoreSpecificationStorageLimit keeps the value at least 1.
     */
    private volatile int m_numSpecificationsToKeep = Integer.MAX_VALUE;
    private final Set<StoreSpecification> m_storeSpecifications = new HashSet<>();
    private final Object m_specificationsSetMutex = new Object();

    /**
     * These two maps are kept in step: id to reference for lookups, and reference to id so that an
     * enqueued reference, whose referent is already gone, can still be traced back to its store
     * id.
     */
    private final Map<String, Reference<RetrievalStore>> m_storeIdToReferenceMap = new HashMap<>();
    private final Map<Reference<RetrievalStore>, String> m_referenceToStoreIdMap = new HashMap<>();
    /**
     * Soft references registered with this queue are enqueued after the collector clears them, and
     * cleanUpReferences drains it.
     */
    private final ReferenceQueue<RetrievalStore> m_referenceQueue = new ReferenceQueue<>();
    private final Object m_referenceMapsMutex = new Object();

    public AbstractStoreRegistry(StoreSpecificationFactory factory)
    {
        // Registers this registry with the global service locator for its initialization phase;
        // the startup hook below does nothing here.
        GlobalServiceLocator.registerServiceForInit(this);
        m_specFactory = factory;
    }

    @Override
    public StoreSpecificationFactory getSpecificationFactory()
    {
        return m_specFactory;
    }

    @Override
    public String getServiceName()
    {
        return STORE_REGISTRY;
    }

    public void initAfterSystemStartupComplete()
    {
        //do nothing
    }

    protected void addAllStoreSpecifications(Collection<StoreSpecification> specifications)
    {
        synchronized(m_specificationsSetMutex)
        {
            m_storeSpecifications.addAll(specifications);
        }        
    }

    @Override
    public void setStoreSpecificationStorageLimit(int numSpecifications)
    {
        // Limits below one are rejected; a valid limit is applied at once, so lowering it to 3
        // with 5 specifications stored removes 2 of them.
        if (numSpecifications < 1)
            throw new IllegalArgumentException("Number of specifications to store must be >= 1");
        m_numSpecificationsToKeep = numSpecifications;
        enforceStoreSpecLimit();
    }

    @Override
    public int getStoreSpecificationStorageLimit()
    {
        return m_numSpecificationsToKeep;
    }

    @Override
    public void closeAllRetrievalStores()
    {
        // Stores are closed but their entries stay in the maps, so a later processRetrievalStores
        // finds them cached and calls open() on them again.
        synchronized(m_referenceMapsMutex)
        {
            for (Reference<RetrievalStore> ref : m_storeIdToReferenceMap.values())
            {
                RetrievalStore store = ref.get();
                if (store != null) //if reference enqueued, do nothing
                    store.close();
            }
        }
    }

    @Override
    public void addRetrievalStore(RetrievalStore store)
    {
        // Draining cleared references first keeps stale entries out of the maps before the new
        // reference is put.
        cleanUpReferences();
        cacheRetrievalStore(store);
        // The specification is derived from the store by the factory and then added, which writes
        // it to configuration and may trim other specifications.
        StoreSpecification storeSpec = getSpecificationFactory().load(store);
        addStoreSpecification(storeSpec);
    }

    @Override
    public void addStoreSpecification(StoreSpecification spec)
    {
        synchronized(m_specificationsSetMutex)
        {
            m_storeSpecifications.add(spec);
        }
        // The configuration hook and the limit check run after the set lock is released;
        // enforceStoreSpecLimit calls removeStoreSpecification, which takes that lock again.
        addStoreSpecificationToConfig(spec);
        enforceStoreSpecLimit();
    }

    protected abstract void addStoreSpecificationToConfig(StoreSpecification spec);

    @Override
    public void removeStoreSpecification(StoreSpecification spec)
    {
        // Configuration is updated before the in-memory set, the same order that
        // removeAllStoreSpecifications uses.
        removeStoreSpecificationFromConfig(spec);
        synchronized(m_specificationsSetMutex)
        {
            m_storeSpecifications.remove(spec);
        }
    }

    protected abstract void removeStoreSpecificationFromConfig(StoreSpecification spec);

    @Override
    public void removeAllStoreSpecifications()
    {
        removeAllStoreSpecificationsFromConfig();
        synchronized(m_specificationsSetMutex)
        {
            m_storeSpecifications.clear();
        }
    }

    protected abstract void removeAllStoreSpecificationsFromConfig();

    @Override
    public void touchStoreSpecification(StoreSpecification spec)
    {
        synchronized(m_specificationsSetMutex)
        {
            // A specification not in the set is only logged: neither its date nor configuration
            // changes.
            if (!m_storeSpecifications.contains(spec))
            {
                Log.info(this,
                         4,
                         "Cannot touch StoreSpecification " + spec + " since it is not currently in the registry");
                return;
            }                
            //remove and re-add around touch() so the set stays consistent should the date affect hashing
            m_storeSpecifications.remove(spec);

            spec.touch();
            m_storeSpecifications.add(spec);
        }
        // Configuration hears of the touch after the lock is released, and only for specifications
        // that were present.
        touchStoreSpecificationInConfig(spec);
    }

    protected abstract void touchStoreSpecificationInConfig(StoreSpecification spec);

    @Override
    public Collection<StoreSpecification> getStoreSpecifications()
    {
        HashSet copy;
        synchronized(m_specificationsSetMutex)
        {
            // Callers get a copy, so they can iterate it without holding the lock while others add
            // or remove.
            copy = new HashSet(m_storeSpecifications);
        }
        return copy;
    }

    @Override
    public Store getDefaultStore() throws NoStoreException
    {
        // The volatile field is read once into a local so the null check and the returned value
        // refer to the same store even if setDefaultStore runs concurrently.
        Store store = m_defaultStore;
        if (store == null)
            throw new NoStoreException();
        else
            return store;
    }

    @Override
    public boolean defaultStoreExists()
    {
        return m_defaultStore != null;
    }

    @Override
    public RetrievalStore getActiveRetrievalStore() throws NoStoreException
    {
        // The default store is the active retrieval store; both are set under the same mutex.
        return getDefaultStore();
    }

    @Override
    public void setDefaultStore(Store store)
    {
        synchronized(m_defaultActiveStoreMutex)
        {
            m_defaultStore = store;
        }
        // The default store is also cached by id as a retrieval store, replacing any earlier
        // reference under that id.
        cacheRetrievalStore(store);
    }

    @Override
    public boolean hasAnyRetrievalStores()
    {
        synchronized(m_referenceMapsMutex)
        {
            return !m_storeIdToReferenceMap.isEmpty();
        }
    }

    @Override
    public Collection<RetrievalStore> getRetrievalStores(final Collection<StoreSpecification> specifications)
            throws NoStoreException
    {
        // A HashSet, so a store reached through several specifications is kept once when the
        // stores compare equal.
        final Collection<RetrievalStore> result = new HashSet<RetrievalStore>();
        RetrievalStoreClosure delegate = new RetrievalStoreClosure()
        {
            public void execute(RetrievalStore target)
            {
                result.add(target);
            }
        };
        processRetrievalStores(specifications, delegate);
        return result;
    }

    @Override
    public void processRetrievalStores(Collection<StoreSpecification> specifications, RetrievalStoreClosure delegate)
    {
        // Cleared references are purged once for the whole batch; the single-specification
        // overload does not purge.
        cleanUpReferences();
        for(StoreSpecification spec : specifications)
            processRetrievalStores(spec, delegate);
    }

    @Override
    public Collection<RetrievalStore> getAllRetrievalStores()
            throws NoStoreException
    {
        Collection<RetrievalStore> result;
        synchronized(m_specificationsSetMutex)
        {
            // The specification lock is held across every opening so the live set cannot change
            // while it is iterated.
            result = getRetrievalStores(m_storeSpecifications);
        }
        // The default store joins the same set, so if it equals a store already found it appears
        // only once.
        synchronized (m_defaultActiveStoreMutex)
        {
            boolean defaultStoreExists = defaultStoreExists();
            if (defaultStoreExists)
            {
                result.add(getDefaultStore());
            }
        }
        return result;
    }

    @Override
    public RetrievalStore getRetrievalStore(String storeId)
            throws NoStoreException
    {
        RetrievalStore retrievalStore = getRetrievalStoreOrNull(storeId);
        if (retrievalStore == null)
            throw new NoStoreException("No Store: " + storeId, "No Store Found");
        else
            return retrievalStore;
    }

    private void enforceStoreSpecLimit()
    {
        List<StoreSpecification> currentStoreSpecs = new ArrayList<StoreSpecification>();
        int numSpecsToRemove;
        int specificationsToKeep;
        synchronized(m_specificationsSetMutex)
        {
            // Limit and size are read under one lock so the removal count matches the snapshot; a
            // limit of 3 with 5 specifications gives numSpecsToRemove 2.
            specificationsToKeep = m_numSpecificationsToKeep;
            int size = m_storeSpecifications.size();
            numSpecsToRemove = Math.max(0,size - specificationsToKeep);

            if (size > specificationsToKeep)
            {
                currentStoreSpecs.addAll(m_storeSpecifications);
            }
        }

        if (!currentStoreSpecs.isEmpty())
        {
            // Removal runs outside the lock and takes the first numSpecsToRemove entries in the
            // date comparator's order; each removal also updates configuration.
            Collections.sort(currentStoreSpecs, new StoreSpecificationDateComparator());
            for(int i = 0; i < numSpecsToRemove; i++)
            {
                removeStoreSpecification(currentStoreSpecs.get(i));
            }
        }
    }

    @Override
    public Collection<RetrievalStore> getRetrievalStores(final StoreSpecification specification)
    {
        // Unlike the collection overload, this keeps duplicates in an ArrayList and does not purge
        // cleared references first.
        final Collection<RetrievalStore> result = new ArrayList<RetrievalStore>();

        RetrievalStoreClosure delegate = new RetrievalStoreClosure()
        {
            public void execute(RetrievalStore target)
            {
                result.add(target);
            }
        };
        processRetrievalStores(specification, delegate);

        return result;
    }

    @Override
    public void processRetrievalStores(StoreSpecification specification, RetrievalStoreClosure delegate)
    {
        Collection<? extends StoreOpener> openers = specification.getStoreOpeners();
        for(StoreOpener opener : openers)
        {
            // A cached store is reused only while its soft reference still holds it; a cleared one
            // counts as absent and its opener is asked again.
            RetrievalStore store = getRetrievalStoreOrNull(opener.getStoreId());
            if (store == null)
            {
                // The opener may return null, in which case nothing is cached and the delegate is
                // not called for that opener.
                store = opener.openRetrievalStore();
                if (store != null)
                {
                    // Caching comes before the metadata step and the delegate call, so later
                    // lookups by id find a store opened here.
                    cacheRetrievalStore(store);
                    addToGlobalMetadata(store);
                    delegate.execute(store);
                }
            }
            else
            {
                // the last user of a cached store closes it, so it is opened again here
                store.open();
                delegate.execute(store);
            }
        }
    }

    /**
     * Gives the metadata packets of a newly opened store to the global metadata, when that takes
     * packets, so that the instruments of every open store have their metadata.
     */
    private void addToGlobalMetadata(RetrievalStore store)
    {
        try
        {
            GlobalMetadata metadata = MetadataFinder.getGlobal();
            if (metadata instanceof UpdatableMetadata)
            {
                for (NPPacket packet : collectMetadataPackets(store))
                    ((UpdatableMetadata) metadata).setMostRecentMetaPacket(packet);
            }
        }
        catch (Exception e)
        {
            // Any failure while collecting or applying metadata is logged rather than thrown, so
            // the store is still handed to the delegate.
            Log.warning(this, 3, "Could not read the metadata of store " + store.getStoreId(), e);
        }
    }

    protected boolean cacheRetrievalStore(RetrievalStore store)
    {
        String storeId = store.getStoreId();
        // Every call creates a new soft reference registered with the queue, even when the same
        // store is cached again.
        Reference<RetrievalStore> reference = new SoftReference<RetrievalStore>(store, m_referenceQueue);
        Reference<RetrievalStore> previousReference = addReferenceToMaps(storeId, reference);
        // True only when no reference was mapped for that id before; a replaced reference stays in
        // the reverse map until it is enqueued and drained.
        return previousReference == null;
    }

    private Reference<RetrievalStore> addReferenceToMaps(String storeId, Reference<RetrievalStore> reference)
    {
        Reference<RetrievalStore> previousReference;
        synchronized (m_referenceMapsMutex)
        {
            previousReference = m_storeIdToReferenceMap.put(storeId, reference);
            m_referenceToStoreIdMap.put(reference, storeId);
        }
        return previousReference;
    }

    private void removeReferenceFromMaps(Object storeId, Reference<? extends RetrievalStore> ref)
    {
        synchronized (m_referenceMapsMutex)
        {
            m_referenceToStoreIdMap.remove(ref);
            // The two-argument remove drops the id entry only if it still points to this
            // reference, so a newer reference cached under the same id survives cleanup of the old
            // one.
            m_storeIdToReferenceMap.remove(storeId, ref);
        }
    }

    //removes the map entries of references that have been enqueued after being cleared
    private void cleanUpReferences()
    {
        synchronized(m_referenceMapsMutex)
        {
            Reference<? extends RetrievalStore> ref;
            while ((ref = m_referenceQueue.poll()) != null)
            {
                Object storeId = m_referenceToStoreIdMap.get(ref);
                // Java monitors are reentrant, so calling removeReferenceFromMaps while already
                // holding the maps lock does not block.
                removeReferenceFromMaps(storeId, ref);
            }
        }
    }

    private RetrievalStore getRetrievalStoreOrNull(String storeId)
    {
        Reference<RetrievalStore> storeReference = getRetrievalStoreReference(storeId);
        // Null both for an unknown id and for a reference whose store the collector has cleared
        // but the queue has not yet yielded.
        if (storeReference == null || storeReference.get() == null)
            return null;
        else
            return storeReference.get();
    }

    /**
     * Looks up the cached store reference for the given store id.
     * Returns null if no reference is cached for that id.
     */
    protected Reference<RetrievalStore> getRetrievalStoreReference(String storeId)
    {
        synchronized(m_referenceMapsMutex)
        {
            return m_storeIdToReferenceMap.get(storeId);
        }
    }

    /**
     * For each time-series band, the latest packet on its metadata band gets instrument id and
     * type triples added to its first meta payload. Metadata bands not yet covered are then
     * appended. Each metadata band appears once, in first-seen order. A digitizer's time-series
     * band whose store holds no metadata for it (a version-two proxy store) gets it made up.
     */
    static List<NPPacket> collectMetadataPackets(RetrievalStore store) throws StoreException, IOException
    {
        // Metadata for time-series bands is read through a source that supplies a missing model,
        // while the second loop reads the store directly.
        MetadataSource source = new MetadataSourceWithMissingModel(new SimpleMetadataSourceGetter(store));
        Set<BandId> uniqueBands = new HashSet<BandId>();
        List<NPPacket> orderedPackets = new ArrayList<NPPacket>();
        Collection<BandId> bandIds = store.getTimeSeriesBandIds();
        for (BandId bandId : bandIds)
        {
            BandId metaBandId = AbstractMetadata.getMetadataBandId(bandId);
            NPPacket pkt = source.getMostRecentPacket(metaBandId);
            if (pkt != null)
            {
                List<Payload> payloads = pkt.getPayloadsByName(PredefinedTokens.PAYLOAD_META); //just get meta out
                // The first payload named meta is cast to RDFPayload; a packet without one fails
                // here, and addToGlobalMetadata logs that failure.
                RDFPayload payload = (RDFPayload) payloads.get(0);

                InstrumentId instrumentId = bandId.getDataSource();
                payload.getTriples();
                // The band's data source gives the instrument id, which is both subject and object
                // of this triple; the type triple below uses its instrument type.
                payload.addTriple(TripleFactory.triple(instrumentId,
                                                    PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,
                                                    instrumentId,
                                                    true));
                payload.addTriple(TripleFactory.triple(instrumentId,
                                                    PredefinedTokens.RDF_TYPE,
                                                    instrumentId.getInstrumentType(),
                                                    false));
                // Triples are added before this check, so a later time-series band on the same
                // metadata band still adds them to the packet it gets, but only the first packet
                // is listed.
                if (!uniqueBands.contains(metaBandId)) //skip duplicate bands
                {
                    uniqueBands.add(metaBandId);
                    orderedPackets.add(pkt);
                }
            }
        }

        // Metadata bands with no time-series band, or whose packet was null above, are added here
        // from the store itself.
        bandIds = store.getMetadataBandIds();
        for (BandId metaBandId : bandIds)
        {
            if (!uniqueBands.contains(metaBandId))
            {
                NPPacket pkt = store.getMostRecentPacket(metaBandId);
                if (pkt != null)
                {
                    uniqueBands.add(metaBandId);
                    orderedPackets.add(pkt);
                }
            }
        }
        return orderedPackets;
    }
}
