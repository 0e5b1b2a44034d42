package ca.syberia.store;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.RDFPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.MetaNPPacketHandler;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Provides access to MetaData.
*
*/



public class MetaManager {
    private static final String METADATA_SUFFIX = "meta/";
    private static final long NS_PER_S = 1000000000;

    /**
     * Predefined data bands map by band name to a fixed meta band token; any other band gets
     * METADATA_SUFFIX appended to its full id.
     */
    private static final HashMap KNOWN_META_MAP = new HashMap();
    static {
        KNOWN_META_MAP.put(PredefinedTokens.BAND_TIME_SERIES_1, PredefinedTokens.BAND_TIME_SERIES_1_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_TIME_SERIES_2, PredefinedTokens.BAND_TIME_SERIES_2_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_TIME_SERIES_3, PredefinedTokens.BAND_TIME_SERIES_3_META);

        KNOWN_META_MAP.put(PredefinedTokens.BAND_CONFIG, PredefinedTokens.BAND_CONFIG_META);

        KNOWN_META_MAP.put(PredefinedTokens.BAND_LOG_ARM, PredefinedTokens.BAND_LOG_ARM_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_LOG_DSP, PredefinedTokens.BAND_LOG_DSP_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_LOG_APOLLO, PredefinedTokens.BAND_LOG_APOLLO_META);

        KNOWN_META_MAP.put(PredefinedTokens.BAND_SOH_ARM, PredefinedTokens.BAND_SOH_ARM_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_SOH_DSP, PredefinedTokens.BAND_SOH_DSP_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_SOH_CONTROLLER, PredefinedTokens.BAND_SOH_CONTROLLER_META);
        KNOWN_META_MAP.put(PredefinedTokens.BAND_SOH_DSP, PredefinedTokens.BAND_SOH_DSP_META);

        KNOWN_META_MAP.put(PredefinedTokens.BAND_ALERT, PredefinedTokens.BAND_ALERT_META);
    }

    /** meta bundle filters to only include triples from bands with this source */
    private InstrumentId	m_sourceFilter;

    private HashMap 		m_metaCache;
    private HashMap			m_mostRecentMeta;
    private MetaBundle		m_metaBundle;
    private Collection		m_bandsInBundle;
    private long			m_modificationTime = 0;

    /**
    * Construct using the specified source id as a meta band filter.
    */
    public MetaManager(InstrumentId srcIdFilter) {
        setSourceFilter(srcIdFilter);
    }


    /**
    * Get the BandId for metadata of the provided BandId.
    */
    public static BandId getMetadataBandId(BandId band) {
            
        Object knownMetaBandName = KNOWN_META_MAP.get(band.getBandName());
        if ( knownMetaBandName == null) {
            // Both "x/y" and "x/y/" become "x/y/meta/".
            if (band.toString().endsWith("/"))
                return new BandId(band.toString()+METADATA_SUFFIX);
            else
                return new BandId(band.toString()+"/"+METADATA_SUFFIX);
        } else {
            // Keeps the data source and replaces only the band name.
            return new BandId(band.getDataSource(), (Token)knownMetaBandName);
        }
    }

    /**
    * Get the BandId for the BandId of the metadata. (reverse mapping of getMetadataBandId)
    * (This string manipulation is dubious.)
    */
    public String getBandIdForMetadata(String metaBandName) {
        // Names not ending in METADATA_SUFFIX, including the predefined meta bands, give null.
        if (!metaBandName.endsWith(METADATA_SUFFIX)) {
            return null;
        }

        StringBuffer buf = new StringBuffer(metaBandName);
        // Cuts from the last occurrence of the suffix, so "x/y/meta/" gives "x/y/" with its
        // trailing slash kept.
        return buf.delete(buf.lastIndexOf(METADATA_SUFFIX), buf.length()).toString();
    }

    /**
    * Find the metadata for the specified packet's band
    * matching the meta sequence number of the specified packet.
    * Do NOT attach to packet!
    *
    * @return NPPacket containing metadata, or null if not found.
    */
    public NPPacket getMetadataPacketFor(NPPacket packet) throws IOException, StoreException {
        // A negative meta sequence number means the packet has no metadata to look up.
        if (packet == null || packet.getMetaSeqNo() < 0) {
            return null;
        }

        NPPacket metaPacket = (NPPacket)getMetaCache().get(packet.getBandId());
        // The meta sequence number is the meta packet's time in whole seconds, so a cached packet
        // with time 42,300,000,000 ns matches a meta sequence number of 42; on mismatch the store
        // is queried and the cache entry for the band is replaced.
        if (metaPacket != null && (metaPacket.getTime()/NS_PER_S == packet.getMetaSeqNo())) {
            return metaPacket;
        }

        metaPacket = getMetadataPacketFromStore(packet);
        if (metaPacket != null)
            getMetaCache().put(packet.getBandId(), metaPacket);
        return metaPacket;
    }

    /**
    * Get metadata packet from the actual store, rather than from the cache.
    */
    private NPPacket getMetadataPacketFromStore(NPPacket packet) throws IOException, StoreException {
        MetaNPPacketHandler handler = new MetaNPPacketHandler(packet);
        // The range starts at the packet's meta sequence number; the handler picks the matching
        // meta packet from what the store returns.
        NPStore.instance().getUsingSequence(handler, new SequenceRange(packet.getMetaSeqNo(), packet.getMetaSeqNo()));
        return handler.getMetaPacket();
    }

    /**
    * Get the payload for the specified channel of the most recent metadata. Use this if you only
    * need the earliest configuration of the channel (i.e. very unlikely to have changed).
    */
    public Token getPayloadForChannel(Token channel) {
        // TODO - find way to better handle nulls!!!
        Token payloadForChannel = getMetaBundle().getPayloadForChannel(channel);
        // Each lookup that returns null triggers one full reload from the store and one retry;
        // null is still returned if the reload finds nothing, so repeated misses rescan the store
        // every time.
        if (payloadForChannel == null) {
            loadMetadata();
            payloadForChannel = getMetaBundle().getPayloadForChannel(channel);
        }
        return payloadForChannel;
    }

    /**
    * Get the BandId for the specified channel of the most recent metadata.
    */
    public BandId getBandIdForChannel(InstrumentId dataSource, Object channel) {
        BandId bandIdForChannel = getMetaBundle().getBandIdForChannel(dataSource, channel);
        if (bandIdForChannel == null) {
            loadMetadata();
            bandIdForChannel = getMetaBundle().getBandIdForChannel(dataSource, channel);
        }
        return bandIdForChannel;
    }

    /**
    * Returns the band assigned to the subject by looking for triples of the form:
    *   subject nmx:assignedToBand $band
    *
    * @return band or null if no band is assigned
    */
    public String getBandIdForChannel(Object channel) {
        String bandIdForChannel = getMetaBundle().getBandIdForChannel(channel);
        if (bandIdForChannel == null) {
            loadMetadata();
            bandIdForChannel = getMetaBundle().getBandIdForChannel(channel);
        }
        return bandIdForChannel;
    }

    /**
    * Returns the band assigned to the subject by looking for triples of the form:
    *   ?grp ag:hasMember subject
    *   ?grp nmx:assignedToBand $band
    * Note lack of ! in triple?
    *
    * @return band or null if no band is assigned
    */
    public String getBandIdForChannelInGroup(Object channel) {
        String bandIdForChannelInGroup = getMetaBundle().getBandIdForChannelInGroup(channel);
        if (bandIdForChannelInGroup == null) {
            loadMetadata();
            bandIdForChannelInGroup = getMetaBundle().getBandIdForChannelInGroup(channel);
        }
        return bandIdForChannelInGroup;
    }

    /**
    * Get the label for the specified subject of metadata.
    */
    public String getLabelForChannel(Object channel) {
        String label = getMetaBundle().getLabel(channel);
        if (label == null) {
            loadMetadata();
            label = getMetaBundle().getLabel(channel);
        }
        return label;
    }

    /**
    * Get the set of channels.
    *
    * @return non-null Set containing channel Ids; empty if none found.
    */
    public Set getChannels() {
        // Set and list queries reload whenever the bundle covers fewer meta bands than the store
        // holds for the source filter, which costs a scan of all band ids on every call.
        loadMetadataIfIncomplete();
        return getMetaBundle().getChannels();
    }

    /**
    * Get all the subjects of a parent type.
    *
    * @return non-null List containing ordered subject Ids; empty if none found.
    */
    public List getSubjectsOfTypeAndIsPartOfType(Object parentType, int parentSubType, Object type, int subType) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getSubjectsOfTypeAndIsPartOfType(parentType, parentSubType, type, subType);
    }

    public Set getSubjectsOfType(Object type, int subType) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getSubjectsOfType(type, subType);
    }

    /**
    * Get the type of resource from an object (instance) predicate.
    *
    * @return type of the resource, or null if none found.
    */
    public Token getTypeOfResource(Object resource) {
        Token typeOfResource =  getMetaBundle().getTypeOfResource(resource);
        if (typeOfResource == null) {
            loadMetadata();
            typeOfResource =  getMetaBundle().getTypeOfResource(resource);
        }
        return typeOfResource;
    }

    /**
    * Attach appropriate metadata to the packet. (Already done if packet was gotten from store!)
    *
    * @return true if metadata attached, false if no metadata was appropriate
    */
    public boolean attachMetadata(NPPacket packet) throws StoreException {
        NPPacket meta;
        try {
            meta = getMetadataPacketFor(packet);
            if (meta == null) {
                return false;
            }
            // The packet is changed only when metadata was found; on IOException it is left
            // untouched and false is returned.
            packet.setMetaPacket(meta);
        } catch (IOException e) {
            Log.error(this, 1, "Could not find metadata packet", e);
            return false;
        }
        return true;
    }

    /**
    * Get a TriplesBundle of turtle metadata for the specified subject.
    *
    * @param subject must be TurtleToken for now. TBD if we need to use URLs as subjects.
    * @return TurtleTriplesBundle, or null if no metadata is found.
    */
    public TriplesBundle getMetadata(Object subject) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getMetadata(subject);
    }

    /**
    * Get all metadata
    */
    public MetaBundle getMetadata() {
        loadMetadataIfIncomplete();
        return getMetaBundle();
    }

    /**
    * Get last modification time for the metadata
    *
    * @return time in ms when metadata was last modified
    */
    public long getModificationTime() {
        return m_modificationTime;
    }

    /**
    * Get the name of source for which meta data is being filtered.
    */
    public InstrumentId getSourceFilter() {
        return m_sourceFilter;
    }

    /**
    * Set name of source for which meta data is being filtered.
    */
    public void setSourceFilter(InstrumentId sourceFilter) {
        m_sourceFilter = sourceFilter;
        // Drops the bundle and the per-band meta cache and reloads at once; the most recent meta
        // cache is kept across filter changes.
        resetMetadata();
    }

    private boolean isManaged(BandId bandId) {
        // With a null source filter nothing is managed, since a data source never equals null.
        return bandId.isMeta() && bandId.getDataSource().equals(getSourceFilter());
    }

    /**
    * Get the most recently used metadata for the specified band. Different from getMetadataPacketFor(NPPacket)
    * in that this method returns metadata for metadata band, not metadata for data in provided band.
    *
    */
    public TurtleTriplesBundle getMostRecentMetadata(BandId metaBand) {
        NPPacket packet = getMostRecentMetaPacket(metaBand);
        if (packet == null)
            return null;
        Collection triples = packet.getTriples().getTriples();
        if (triples == null)
            return null;

        TurtleTriplesBundle result = new TurtleTriplesBundle();
        Iterator it = triples.iterator();
        while (it.hasNext())
            result.addTriple((Triple)it.next());
        return result;
    }

    /**
    * Get most recent metadata packet.
    *
    */
    public NPPacket getMostRecentMetaPacket(BandId metaBand) {
        //lookup most recent metadata for this band in cache
        NPPacket mostRecentPacket = (NPPacket)getMostRecentMetaCache().get(metaBand);
        // A cached packet is returned without consulting the store, and a packet read from the
        // store is not cached here; callers put it in the cache themselves.
        if (mostRecentPacket != null) {
            // if we have a cached, return
            return mostRecentPacket;
        } else {
            // else, get from store
            try {
                mostRecentPacket = NPStore.instance().getMostRecentPacket(metaBand);
            } catch (Exception e) {
                // Any store failure is logged and yields null rather than propagating.
                Log.error(this, 5, "Could not get metadata for " + metaBand, e);
            }
            return mostRecentPacket;
        }
    }

    /**
    * Let the MetaManager do something with this meta packet.
    * Note that although the MetaManager uses most recent metadata, the cache is not populated
    * on calls to attachMetadata. So, this call is here to support the optimizing
    * cache population for most recent metadata calls.
    */
    void setMostRecentMeta(NPPacket metaPacket) {
        // Packets from other sources or from non-meta bands are ignored.
        if (!isManaged(metaPacket.getBandId()))
            return;

        // if there was a most recent packet already, but it was different from the one
        // being given, then clear all caches!

        BandId bandId = metaPacket.getBandId();
        // The cache is updated before comparing, so it always holds the packet just given,
        // whichever branch runs.
        NPPacket previousMetaPacket = (NPPacket)getMostRecentMetaCache().put(bandId, metaPacket);
        // Any change of sequence number or time forces a full rebuild, because triples are only
        // ever added to the bundle and old ones cannot be removed selectively; the rebuild reads
        // this new packet back from the most recent cache.
        if (previousMetaPacket != null && isDifferent(previousMetaPacket, metaPacket)) {
            if (Log.isDebug())
                Log.debug(this, 3, "New and different metadata #" + metaPacket.getSeqNo() + " " + metaPacket.getBandId());
            // new meta data means cache for data has to be reloaded
            resetMetadata();
        } else {
            // First packet for the band, or the same packet again: its triples are added to the
            // current bundle.
            loadMetadata(metaPacket);
        }
    }

    private boolean isDifferent(NPPacket previousMetaPacket, NPPacket metaPacket) {
        return (previousMetaPacket.getSeqNo() != metaPacket.getSeqNo()
             || previousMetaPacket.getTime() != metaPacket.getTime());
    }

    private Map getMetaCache() {
        if (m_metaCache == null)
            resetMetaCache();

        return m_metaCache;
    }

    private void resetMetaCache() {
        m_metaCache = new HashMap();
    }

    private Map getMostRecentMetaCache() {
        if (m_mostRecentMeta == null)
            resetMostRecentMetaCache();

        return m_mostRecentMeta;
    }

    private void resetMostRecentMetaCache() {
        m_mostRecentMeta = new HashMap();
    }

    //-----------------------------------------------------------------------------------------------
    // The following methods exist to expose the MetaBundle interface, but have the MetaBundle created
    // as necessary.

    public Token getChannelInGroup(Token groupType, int groupSubType, Token type, int subType)  {
        Token channelInGroup = getMetaBundle().getChannelInGroup(groupType, groupSubType, type, subType);
        if (channelInGroup == null) {
            loadMetadata();
            channelInGroup = getMetaBundle().getChannelInGroup(groupType, groupSubType, type, subType);
        }
        return channelInGroup;
    }

    /**
    * Gets all the members of a group by its type.
    * Do not cache this in client since it will always be the most up-to-date metadata.
    *
    * @return List of subjects in arrival order
    */
    public List getChannelsInGroup(Token groupType, Token type) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getChannelsInGroup(groupType, type);
    }


    /**
    * Gets all the members of a group by the subject of the group.
    *
    * @return Set of subjects
    */
    public Set getChannelsInGroup(Token groupSubject) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getChannelsInGroup(groupSubject);
    }

    /**
    * Gets a channel of the given type and sub-type that is part of an object of parent type and subtype.
    * Parent is assumed to be a group. The first one found is returned if multiple members exist.
    */
    public Token getChannel(Token type, int subType, Token parentType, int parentSubType) {
        Token channel = getMetaBundle().getChannel(type, subType, parentType, parentSubType);
        if (channel == null) {
            loadMetadata();
            channel = getMetaBundle().getChannel(type, subType, parentType, parentSubType);
        }
        return channel;
    }

    /**
    * Get list of subjects from given type that are members of given parent type.
    * Parent is assumed to be a group.
    *
    * @return List of sub-type tokens found
    */
    public List getChannels(Token type, Token parentType) {
        loadMetadataIfIncomplete();
        return getMetaBundle().getChannels(type, parentType);
    }

    //-----------------------------------------------------------------------------------------------
    // private methods
    //-----------------------------------------------------------------------------------------------

    private MetaBundle getMetaBundle() {
        // True once the bundle and most recent cache exist, even if they are empty, so this does
        // not reload when some bands are still missing.
        if (!haveMetadata())
            loadMetadata();
        return m_metaBundle;
    }

    private boolean bundleContains(BandId bandId) {
        return m_bandsInBundle.contains(bandId);
    }

    private void resetMetadata() {
        resetMetaBundle();
        resetMetaCache();
        // Reloads immediately, so a source filter change or new metadata costs a full store scan.
        loadMetadata();
    }

    private void resetMetaBundle() {
        m_metaBundle = new MetaBundle();
        m_bandsInBundle = new HashSet();
    }

    private void loadMetadataIfIncomplete() {
        if (!haveAllMetadata())
            loadMetadata();
    }

    private void loadMetadata() {
        if (m_metaBundle == null)
            resetMetaBundle();

        Map mostRecentMetaCache = getMostRecentMetaCache();

        try {
            Iterator it = NPStore.instance().getBandIds().iterator();
            while (it.hasNext()) {
                BandId bandId = (BandId)it.next();
                if (isManaged(bandId)) {
                    // Bands already in the bundle are reloaded only when the store's most recent
                    // packet differs in sequence number or time from the cached one, or when
                    // nothing was cached.
                    if (bundleContains(bandId)) {
                        // the metadata found for the bandId in the bundle is different than the most recent meta data - reload
                        NPPacket cachedPacket = (NPPacket)mostRecentMetaCache.get(bandId);
                        NPPacket packet = getMostRecentMetaPacket(bandId);
                        boolean same = (cachedPacket != null) && (packet != null) &&
                                        (cachedPacket.getSeqNo() == packet.getSeqNo()) &&
                                        (cachedPacket.getTime() == packet.getTime());
                        if (!same && packet != null) {
                            getMostRecentMetaCache().put(packet.getBandId(), packet);
                            loadMetadata(packet);
                        }
                    } else {
                        NPPacket packet = getMostRecentMetaPacket(bandId);
                        if (packet != null) {
                            getMostRecentMetaCache().put(packet.getBandId(), packet);
                            loadMetadata(packet);
                        }
                    }
                }
            }
        } catch (NoStoreException e) {
        }
    }

    private void loadMetadata(NPPacket packet) {
        if (m_metaBundle == null)
            resetMetaBundle();

        // BRDF and Turtle payloads are handled alike; either list may be null when the packet has
        // none of that type.
        List payloads = packet.getPayloadsByType(PredefinedTokens.TYPE_BRDF);
        List turtlePayloads = packet.getPayloadsByType(PredefinedTokens.TYPE_TURTLE);
        if (turtlePayloads != null) {
            if (payloads == null)
                payloads = turtlePayloads;
            else
                payloads.addAll(turtlePayloads);
        }
        if (payloads != null && payloads.size() > 0) {
            Iterator payloadIt = payloads.iterator();
            while (payloadIt.hasNext()) {
                RDFPayload payload = (RDFPayload)payloadIt.next();
                m_metaBundle.addTriples(payload.getTriples());
                // A band is recorded only when its packet had at least one RDF payload, so a meta
                // band without RDF payloads is never counted and haveAllMetadata stays false for
                // that source, making every list-style query reload.
                m_bandsInBundle.add(packet.getBandId());
            }
            // Wall-clock milliseconds, updated only when triples were actually added.
            m_modificationTime =System.currentTimeMillis();
            if (Log.isDebug())
                Log.debug(this, 2, "Rebuilt metadata for " + packet.getBandId().toString() + " #" + packet.getSeqNo() + " (" + getMetaBundle().size() + " triples total)");
        }
    }

    /**
    * We have metadata as long as we have a bundle and some meta bands w/metadata.
    *
    * Note that this could still be wrong if we are missing meta data for some meta band.
    */
    private boolean haveMetadata() {
        if (m_metaBundle != null && m_mostRecentMeta != null)
            return true;
        else
            return false;
    }

    /**
    * Whether the number of bands in the bundle equals the number of different meta bands
    * for the source filter in the band store.
    */
    private boolean haveAllMetadata() {
        if (m_metaBundle != null && m_bandsInBundle != null) {
            int expectedNumMetachannels = 0;
            Iterator it = NPStore.instance().getBandIds().iterator();
            while (it.hasNext()) {
                BandId band = (BandId)it.next();
                // Must use the same test as isManaged, or the count can never match
                // m_bandsInBundle.
                if (band.isMeta() && band.getDataSource().equals(getSourceFilter()))
                    expectedNumMetachannels++;
            }
            // Only the counts are compared, not which bands they are; equal sizes from different
            // bands still count as complete.
            if (m_bandsInBundle.size() == expectedNumMetachannels)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
}
