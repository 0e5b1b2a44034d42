/*
 * Answers channel value and packet lookups by combining the global metadata from MetadataFinder, a
 * registry of channel servers, and pseudo packet sources from the injected factory. A value
 * request first compares the instrument's metadata modification time with the last one seen,
 * dropping cached DataValueImpl objects on a change. It then takes the value from a registered
 * channel server if one exists, or else from the triples in a pseudo packet. Lookups by type and
 * index first resolve a resource through metadata, cached per key and checked against modification
 * times. The store methods turn inclusive bounds into ranges whose end is exclusive.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerRegistry;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerRegistryImpl;
import ca.syberia.apollo.core.channeldata.channelserver.UnavailableChannelServerException;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceFactory;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.meta.MetadataLogger;
import ca.syberia.meta.SimpleMetadataQuery;
import ca.syberia.meta.SimpleMetadataResultCache;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.ArrayHashKey;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelDataGuruImpl implements ChannelDataGuru
{
    /**
     * Capacity hint for the model built in getCurrentValueBundle, which adds at most nine triples:
     * parent type, parent index, has-part, instrument id, value, type, index, units and last
     * update time.
     */
    private static final int DEFAULT_NUM_TRIPLES_PER_VALUE = 9;
    private static final Integer INDEX_MINUS_ONE = Integer.valueOf(-1);
    /**
     * Pre-boxed keys for the indexes 0 to 12, handed out by getIndexKey so that common index
     * values reuse the same Integer objects.
     */
    private static final Integer[] INDEXES = new Integer[]
            {
                    Integer.valueOf(0),      Integer.valueOf(1),      Integer.valueOf(2),
                    Integer.valueOf(3),      Integer.valueOf(4),      Integer.valueOf(5),
                    Integer.valueOf(6),      Integer.valueOf(7),      Integer.valueOf(8),
                    Integer.valueOf(9),      Integer.valueOf(10),     Integer.valueOf(11),
                    Integer.valueOf(12)
            };
    /**
     * logError writes its first this-many messages directly and sends every later one through
     * m_logThrottle.
     */
    private static final int NUM_ERRORS_TO_LOG_BEFORE_THROTTLING = 20;

    /**
     * Maps the key from getKey to the resource resolved for it, along with the metadata
     * modification time used to decide whether that resource can be reused.
     */
    private final Map<Object, CacheEntry> m_typesToResources = new HashMap<Object, CacheEntry>();
    private final ChannelServerRegistry m_channelServerRegistry = new ChannelServerRegistryImpl();
    /**
     * One DataValueImpl per channel, reused by every value request;
     * checkStoreReindexingAndMetadata clears the whole map when any instrument's metadata changes.
     */
    private final Map<NmxField, DataValueImpl> m_channelToDataValue = new HashMap<NmxField, DataValueImpl>();
    /**
     * Last metadata modification time seen for each instrument by checkStoreReindexingAndMetadata,
     * used to detect metadata changes.
     */
    private final Map<InstrumentId, Long> m_instrumentIdToMetaModificationTime = new HashMap<InstrumentId, Long>();
    private final PseudoPacketSourceFactory m_dataSourceFactory;

    /**
     * Channel-to-payload lookup caches, one per instrument resource as returned by
     * InstrumentMetadata.getInstrument, filled lazily by getPayload.
     */
    private final Map<NmxField, SimpleMetadataResultCache> m_payloadCaches = new HashMap<NmxField, SimpleMetadataResultCache>();

    /** Number of times a message has been logged to warning */
    private int m_numErrorsLogged = 0;

    private final LogMessageThrottle m_logThrottle = new LogMessageThrottle(10 * 1000L);

    public ChannelDataGuruImpl(PseudoPacketSourceFactory serverFactory)
    {
        m_dataSourceFactory = serverFactory;
    }

    @Override
    public NPPacket getPacket(NmxField channelUri)
    {
        // A null instrument id means the packet source is looked up by the channel alone.
        return getPacket(null, channelUri, false);
    }

    @Override
    public NPPacket getCurrentPacket(NmxField channelUri)
    {
        return getPacket(null, channelUri, true);
    }

    @Override
    public NPPacket getCurrentPacketForPayload(InstrumentId instrumentId, NmxField payload)
    {
        // Returns null when the factory has no source for this instrument and payload.
        PseudoPacketSource pseudoPacketSource = m_dataSourceFactory.getSourceByPayload(instrumentId, payload);
        if (pseudoPacketSource != null)
        {
            return pseudoPacketSource.getCurrentPseudoPacketByPayload(payload);
        }
        return null;
    }

    /**
     * Shared by the public packet getters and the value path: current selects
     * getCurrentPseudoPacket over getPseudoPacket, and the result is null when no source handles
     * the channel.
     */
    private NPPacket getPacket(InstrumentId id, NmxField channelUri, boolean current)
    {
        NPPacket packet = null;
        final PseudoPacketSource packetSource = getPacketSource(id, channelUri);
        if (packetSource != null)
        {
            if (!current) {
                packet = packetSource.getPseudoPacket(channelUri);
            } else {
                packet = packetSource.getCurrentPseudoPacket(channelUri);
            }
        }

        return packet;
    }

    @Override
    public ChannelInfo getValue(InstrumentId instrument, NmxField channel)
    {
        return getDataValue(instrument, channel, false);
    }

    @Override
    public ChannelInfo getCurrentValue(InstrumentId instrument, NmxField channel)
    {
        return getDataValue(instrument, channel, true);
    }
    
    @Override
    public ChannelInfo getCurrentValue(final InstrumentId instrument, final NmxField parentType, final NmxField type)
    {
    	// Passing -1 for both indexes means "don't care"; if more than one resource then matches,
    	// the result is null.
    	return getCurrentValue(instrument, parentType, -1, type, -1);
    }

    @Override
    public ChannelInfo getCurrentValue(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField type, int subIndex)
    {
        return getValue(instrument, parentType, parentIndex, type, subIndex, true);
    }

    @Override
    public ChannelInfo getValue(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField type, int subIndex)
    {
        return getValue(instrument, parentType, parentIndex, type, subIndex, false);
    }

    /**
     * @param parentIndex specifies index of parent resource, -1 if don't care - if more than value found, null is
     *                    returned
     * @param subIndex    specifies index of resource, -1 if don't care - if more than value found, null is returned
     */
    private ChannelInfo getValue(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField type, int subIndex, boolean getCurrentValue)
    {
        try
        {
            final NmxField resource = getResource(instrument, parentType, parentIndex, type, subIndex);
            if (resource == null)
            {
                return null;
            }
            // The resolved resource is then treated as a channel, so the usual server-or-packet
            // path in getDataValue supplies the value.
            return getCurrentValue ? getCurrentValue(instrument, resource) : getValue(instrument, resource);
        }
        catch (MultipleValuesException e)
        {
            return null;
        }
    }

    /**
     * @param parentIndex
     *            specifies index of parent resource, -1 if don't care - if more than value found, null is
     *            returned
     * @param subIndex
     *            specifies index of resource, -1 if don't care - if more than value found, null is returned
     */
    private NmxField getResource(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField type, int subIndex)
            throws MultipleValuesException
    {
        // The generic instrument type token is replaced by this instrument's concrete type, so
        // both the metadata query and the cache key use the real type.
        if (parentType != null && parentType.equals(PredefinedTokens.NMX_TYPE_INSTRUMENT))
        {
            parentType = instrument.getInstrumentType();
        }

        final Object key = getKey(parentType, parentIndex, type, subIndex);
        final CacheEntry entry = m_typesToResources.get(key);
        final InstrumentMetadata meta = getInstrumentMeta(instrument);
        if (meta == null)
        {
            logError("Null metadata in getResource", instrument, parentType, parentIndex, type, subIndex);
            return null;
        }

        long modificationTime = meta.getModificationTime();
        // A cached entry is reused only while its stored time equals the instrument metadata's
        // current modification time. An entry resolved through global metadata stores the global
        // time, so it matches only when the two times are equal.
        if (entry == null || entry.m_time != modificationTime)
        {
            NmxField resource = meta.getResource(parentType, parentIndex, type, subIndex);

            if (resource == null)
            {
                // see if global meta has it
                resource = MetadataFinder.getGlobal().getResource(parentType, parentIndex,
                        type, subIndex);
                modificationTime = MetadataFinder.getGlobal().getModificationTime();
            }
            if (resource == null)
            {
                logError("Resource not found in getResource", instrument, parentType, parentIndex, type, subIndex);
            }
            // A null resource is cached too. While the stored time still matches, later calls
            // return null without another lookup or log message.
            CacheEntry newEntry = new CacheEntry(resource, modificationTime);
            m_typesToResources.put(key, newEntry);
            return resource;
        }
        else
        {
            return entry.m_value;
        }
    }

    private Object getKey(final NmxField parentType, final int parentIndex, final NmxField type, final int subIndex)
    {
        // Combines the four lookup arguments into one map key; for example (T, -1, U, 2) becomes
        // [T, INDEX_MINUS_ONE, U, INDEXES[2]].
        return new ArrayHashKey(new Object[] { parentType, getIndexKey(parentIndex), type, getIndexKey(subIndex) });
    }

    /**
     * Worked cases: -1 gives INDEX_MINUS_ONE, 5 gives INDEXES[5], and 13 or -2 fall outside the
     * table and are boxed afresh on each call.
     */
    private Integer getIndexKey(int x)
    {
        if (x == -1)
        {
            return INDEX_MINUS_ONE;
        }
        else if (x < INDEXES.length && x >= 0)
        {
            return INDEXES[x];
        }
        else
        {
            return Integer.valueOf(x);
        }
    }

    private ChannelInfo getDataValue(InstrumentId instrument, NmxField channelUri, boolean currentValue)
    {
        try
        {
            // Must run before getValueObject, so that DataValueImpl objects built from outdated
            // metadata are discarded before one is reused.
            checkStoreReindexingAndMetadata(instrument);
            ChannelInfo result;
            final ChannelServer channelServer = getChannelServer(channelUri);
            // With no channel server registered for the channel, the value comes from the packet
            // source; otherwise the server's value takes priority.
            if (channelServer == null)
            {
                final NPPacket packet = getPacket(instrument, channelUri, currentValue);
                result = getDataValueForChannel(instrument, channelUri, packet);
                if (result == null)
                {
                    logError("Null result in getDataValue after getting packet", instrument, channelUri);
                }
                return result;
            }
            try
            {
                final NmxField value = channelServer.getValue();
                if (value == null)
                {
                    // Thrown here so that the outer catch of Exception logs it and the method
                    // returns null.
                    throw new ChannelServerException("No value created for " +
                            channelServer.getChannelId());
                }
                else
                {
                    result = getDataValueForChannel(instrument, channelUri, value);
                    if (result == null)
                    {
                        logError("Null result in getDataValue", instrument, channelUri);
                    }
                    return result;
                }
            }
            catch (final UnavailableChannelServerException e)
            {
                // An unavailable server is logged as a warning and the method falls through to
                // return null.
                Log.warning(this, 2,
                        "Value for " + channelServer.getChannelId() +
                                " is currently unavailable - " + e.getMessage());
            }
        }
        catch (ReindexingStoreException e)
        {
            // no value while the store is reindexing
        }
        catch(Exception e)
        {
            Log.warning(this, 52, "Could not get value for " + channelUri, e);
        }
        return null;
    }

    /**
     * Values from channel servers are stamped with the current wall-clock time, while values from
     * packets use the packet's own time.
     */
    private ChannelInfo getDataValueForChannel(InstrumentId instrument, NmxField channel, NmxField value)
    {
        if (value != null)
        {
            final DataValueImpl info = getValueObject(instrument, channel);
            if (info == null)
            {
                return null;
            }
            // info is the shared cached object for this channel, so this call also changes the
            // value that earlier callers of the channel see.
            info.setValue(value, Time.nowMillis());

            return info;
        }

        return null;
    }

    private ChannelInfo getDataValueForChannel(InstrumentId instrument, NmxField channel, NPPacket packet)
    {
        if (packet != null)
        {
            final DataValueImpl info = getValueObject(instrument, channel);
            if (info == null)
            {
                return null;
            }

            final RdfModel triples = getTriplesForChannel(instrument, channel, packet);
            // When no triples are found, the cached object is left unchanged and null is returned.
            if (triples != null && !triples.isEmpty())
            {
                // Packet times are nanoseconds and are converted to milliseconds for the value's
                // update time.
                info.setTriples(triples, Time.nanosToMillis(packet.getTime()));

                return info;
            }
        }

        return null;
    }

    private RdfModel getTriplesForChannel(final InstrumentId instrument, final NmxField channel, final NPPacket packet)
    {
        // First tries the single payload that metadata names for this channel, casting it to
        // RDFPayload. If there is no metadata, no payload name, or zero or several payloads with
        // that name, the bundle stays empty and the triples of the whole packet are collected into
        // it instead.
        RdfModel triples = new LightWeightTriplesBundle();
        final InstrumentMetadata instrumentMeta = getInstrumentMeta(instrument);
        if (instrumentMeta != null)
        {
            final NmxField payloadName = getPayload(channel, instrumentMeta);
            if (payloadName != null)
            {
                final List<Payload> payloadsByName = packet.getPayloadsByName(payloadName);
                if (payloadsByName != null && payloadsByName.size() == 1)
                {
                    triples.addTriples(((RDFPayload) payloadsByName.get(0)).getTriples());
                }
            }
        }
        if(triples.size() <= 0)
        {
            triples = packet.getTriples(triples);
        }
        return triples;
    }

    /**
     * Created once per channel and cached. The payload name is resolved at creation and kept until
     * checkStoreReindexingAndMetadata clears the map.
     */
    private DataValueImpl getValueObject(InstrumentId instrument, NmxField channel)
    {
        DataValueImpl value = m_channelToDataValue.get(channel);

        if (value == null)
        {
            InstrumentMetadata instrumentMeta = getInstrumentMeta(instrument);
            if (instrumentMeta == null)
            {
                return null;
            }

            // When instrument metadata is missing, the method returns null before a value object
            // is created.
            final NmxField payload = getPayload(channel, instrumentMeta);
            value = new DataValueImpl(instrumentMeta, channel, payload);
            m_channelToDataValue.put(channel, value);
        }

        return value;
    }

    /**
     * A registered channel server names its payload directly. Otherwise the payload is found
     * through a per-instrument cache whose query asks the metadata for the channel's payload.
     */
    private NmxField getPayload(NmxField channel, final InstrumentMetadata instrumentMeta)
    {
        NmxField payload;
        ChannelServer channelServer = getChannelServer(channel);
        if(channelServer == null)
        {
	        final NmxField instrument = instrumentMeta.getInstrument();
	        SimpleMetadataResultCache cache = m_payloadCaches.get(instrument);
	        if(cache == null)
	        {
		        cache = new SimpleMetadataResultCache(instrumentMeta, new SimpleMetadataQuery()
		        {
			        @Override
			        public NmxField get(Metadata meta, NmxField channel)
			        {
				        return meta.getPayloadForChannel(channel);
			        }
		        });
	
		        m_payloadCaches.put(instrument, cache);
	        }
	
	        payload = cache.get(channel);
        }
        else
        {
        	payload = channelServer.getPayloadNameForData();
        }
        return payload;
    }

    InstrumentMetadata getInstrumentMeta(InstrumentId instrument)
    {
        // Reads the global metadata finder on every call, so changes in the metadata show up at
        // once.
        return MetadataFinder.getGlobal().getInstrumentMetadata(instrument);
    }

    private PseudoPacketSource getPacketSource(final InstrumentId instrumentId, final NmxField channelUri)
    {
        return m_dataSourceFactory.getSourceByChannel(instrumentId, channelUri);
    }

    /**
     * Only compares metadata modification times; nothing here concerns the store. On the first
     * call for an instrument, the map returns null, equals fails, and all cached values are
     * cleared for every channel. A later change in the time does the same and records the new
     * time.
     */
    private void checkStoreReindexingAndMetadata(InstrumentId instrumentId)
    {
        InstrumentMetadata instrumentMetadata = MetadataFinder.getGlobal().getInstrumentMetadata(instrumentId);
        if (instrumentMetadata != null)
        {
            Long currentMetaModificationTime = instrumentMetadata.getModificationTime();
            Long myMetaModificationTime = m_instrumentIdToMetaModificationTime.get(instrumentId);
            if (!currentMetaModificationTime.equals(myMetaModificationTime))
            {
                m_channelToDataValue.clear();
                m_instrumentIdToMetaModificationTime.put(instrumentId, currentMetaModificationTime);
            }
        }
    }

    @Override
    public void getPackets(NpPacketHandler handler,
                                    int startSequenceNum, int endSequenceNum,
                                    long startTimeNanosecs, long endTimeNanosecs,
                                    RetrievalStore store)
            throws StoreException, IOException
    {
        // The interface bounds are inclusive, so each end is passed as end + 1; for example,
        // sequences 10 to 12 become SequenceRange(10, 13). An end of Integer.MAX_VALUE or
        // Long.MAX_VALUE wraps around to the negative minimum when incremented.
        store.getUsingSequenceAndTime(handler,
                new SequenceRange(startSequenceNum, endSequenceNum + 1),
                new InclusiveExclusiveTimeRange(startTimeNanosecs, endTimeNanosecs + 1));
    }

    public void getPacketAtTime(NpPacketHandler handler, long startTimeNanosecs, long endTimeNanosecs, RetrievalStore store) throws Exception
    {
        // No sequence range is given, so only the time bounds are passed, with the same +1 on the
        // end.
        store.getUsingSequenceAndTime(handler, null, new InclusiveExclusiveTimeRange(startTimeNanosecs, endTimeNanosecs + 1));
    }
    
    @Override
    public NPPacket getLastPacketForChannel(final NmxField channel, RetrievalStore store)
            throws StoreException, IOException
    {
        // Asks the store for its most recent packet in the band that DataAvailabilityHelper
        // assigns to the channel.
        return store.getMostRecentPacket(DataAvailabilityHelper.getBandForChannel(channel));
    }

    @Override
    public void getPacketsFromTime(final NpPacketHandler handler, final long startTimeNanos, RetrievalStore store) throws StoreException, IOException
    {
        // Long.MAX_VALUE as the end leaves the time range open until the last packet.
        store.getUsingTime(handler, new InclusiveExclusiveTimeRange(startTimeNanos, Long.MAX_VALUE));
    }

    @Override
    public void getLatestPacketWithSequenceNumber(NpPacketHandler handler, int sequenceNumber, RetrievalStore store) throws StoreException, IOException
    {
        // A range from n to n + 1 covers exactly sequence number n, with no time range given.
        SequenceRange sequenceRange = new SequenceRange(sequenceNumber, sequenceNumber + 1);
        store.getUsingSequenceAndTime(handler, sequenceRange, null);
    }

    /**
     * Builds a small RDF description of one channel value: the parent resource with its type,
     * index and instrument id, and the channel resource with its value, type, index, units and
     * last update time. The result is null if metadata, the resource or the current value is
     * missing, or if an index matches several resources.
     */
    @Override
    public RdfModel getCurrentValueBundle(final InstrumentId instrumentId, final NmxField parentType, final int parentIndex, final NmxField type, final int index)
    {
        try
        {
            final RdfModel result = RdfModelFactory.load(DEFAULT_NUM_TRIPLES_PER_VALUE);

            final InstrumentMetadata meta = getInstrumentMeta(instrumentId);
            if (meta == null)
            {
                return null;
            }

            final NmxRdfModelReadOnly metaBundle = meta.getRdfModel();

            final NmxField resource = getResource(instrumentId, parentType, parentIndex, type, index);
            if (resource == null)
            {
                return null;
            }

            // The parent is found in the instrument's metadata model by type and index, using the
            // same index rule as the resource lookup.
            final NmxField parentResource = metaBundle.getParentOfType(resource, parentType, parentIndex);
            result.addTriple(TripleFactory.triple(parentResource, PredefinedTokens.RDF_TYPE, parentType, true));
            // Index triples are added only when a concrete index was requested, not for -1.
            if (parentIndex != -1)
            {
                result.addTriple(TripleFactory.triple(parentResource,
                        PredefinedTokens.NMX_TERMS_INDEX,
                        NmxNumber.get(parentIndex),
                        true));
            }
            result.addTriple(TripleFactory.triple(parentResource, PredefinedTokens.DC_HAS_PART, resource, false));
            result.addTriple(TripleFactory.triple(parentResource,
                    PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,
                    instrumentId,
                    true));


            // This resolves the resource again; it usually hits the m_typesToResources cache
            // filled a few lines earlier.
            final ChannelInfo currentValue =
                    getCurrentValue(instrumentId, parentType, parentIndex, type, index);
            if (currentValue == null)
            {
                return null;
            }
            final NmxField value = currentValue.getValue();
            result.addTriple(TripleFactory.triple(resource, PredefinedTokens.RDF_VALUE, value, true));
            result.addTriple(TripleFactory.triple(resource,
                    PredefinedTokens.RDF_TYPE,
                    type,
                    true));
            if (index != -1)
            {
                result.addTriple(TripleFactory.triple(resource,
                        PredefinedTokens.NMX_TERMS_INDEX,
                        NmxNumber.get(index),
                        true));
            }
            final NmxField units = currentValue.getUnits();
            if (units != null)
            {
                final String unitsString = units.getString();
                // Units with an empty string are left out of the bundle.
                if (unitsString.length() > 0)
                {
                    result.addTriple(TripleFactory.triple(resource,
                            PredefinedTokens.NMX_TERMS_UNITS,
                            units,
                            true));
                }
            }
            final long lastUpdateTimeInMillis = currentValue.getLastUpdateTimeInMillis();
            // Converts the millisecond update time back to nanoseconds for NmxTime.
            final NmxTime lastUpdateTime = NmxTime.get(lastUpdateTimeInMillis * Time.NS_PER_MS);
            result.addTriple(TripleFactory.triple(resource,
                    PredefinedTokens.NMX_TYPE_LAST_UPDATE_TIME,
                    lastUpdateTime,
                    true));

            return result;

        }
        catch (final MultipleValuesException e)
        {
            return null;
        }
    }

    @Override
    public ChannelServer getChannelServer(final NmxField channel)
    {
        // The channel server methods delegate to the registry owned by this object; clear()
        // empties only that registry and leaves the value, resource and payload caches untouched.
        return m_channelServerRegistry.getChannelServer(channel);
    }

    @Override
    public ChannelServer getChannelServerByType(NmxField type)
    {
        return m_channelServerRegistry.getChannelServerByType(type);
    }

    @Override
    public ChannelServer getChannelServerByType(NmxField type, int index)
    {
        return m_channelServerRegistry.getChannelServerByType(type, index);
    }

    @Override
    public boolean registerChannelServer(final NmxField channel, final ChannelServer channelServer)
    {
        return m_channelServerRegistry.registerChannelServer(channel, channelServer);
    }

    @Override
    public boolean unRegisterChannelServer(final NmxField channel)
    {
        return m_channelServerRegistry.unRegisterChannelServer(channel);
    }

    @Override
    public void clear()
    {
        m_channelServerRegistry.clear();
    }

    @Override
    public Collection<ChannelServer> getAllChannelServers()
    {
        return m_channelServerRegistry.getAllChannelServers();
    }

    @Override
    public int size()
    {
        return m_channelServerRegistry.size();
    }

    @Override
    public String toString()
    {
        return Log.getSimpleName(ChannelDataGuru.class);
    }
    
    private void logError(String startOfMessage, InstrumentId instrument, NmxField channelUri)
    {
        String logMessage = startOfMessage + ": for instrument " + instrument +
                " channelUri " + channelUri;
        logError(logMessage);
    }

    private void logError(String startOfMessage, InstrumentId instrument,
                          NmxField parentType, int parentIndex, NmxField type, int subIndex)
    {
        // Negative indexes, such as the -1 "don't care" value, are left out of the message; for
        // example, parent index -1 with sub index 2 prints only " index 2".
        String logMessage = startOfMessage + ": for instrument " + instrument +
                " parent type " + parentType +
                (parentIndex >= 0 ? " parent index " + parentIndex : "") +
                " type " + type +
                (subIndex >= 0 ? " index " + subIndex : "");
        logError(logMessage);
    }

    private void logError(String logMessage)
    {
        // The counter is never reset, so after the first twenty messages every later one goes
        // through the throttle for the lifetime of this object. The throttled messages are not
        // written to MetadataLogger.
        if (m_numErrorsLogged < NUM_ERRORS_TO_LOG_BEFORE_THROTTLING)
        {
            m_numErrorsLogged++;

            Log.warning(this, 90, logMessage);
            MetadataLogger.writeGlobalMetadata(logMessage);
        }
        else
        {
            m_logThrottle.report(this, 91, Log.WARNING, logMessage);
        }
    }

    /**
     * Pairs a resolved resource, which may be null after a failed lookup, with the modification
     * time that getResource checks before reusing it.
     */
    static class CacheEntry
    {
        final NmxField m_value;
        final long m_time;

        public CacheEntry(NmxField value, long time)
        {
            m_value = value;
            m_time = time;
        }

        @Override
        public String toString()
        {
            return m_value.toString();
        }
    }

}
