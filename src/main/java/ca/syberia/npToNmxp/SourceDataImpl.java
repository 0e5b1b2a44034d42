/*
 * Keeps per-data-source state for turning NP packets into NMXP output while the oldest sequence
 * number information is not yet known. cachePacket holds incoming packets in a timed buffer and
 * asks the tracker for SOH controller data; processCache later sends each held packet to the
 * distributor and empties the buffer. A SOH controller metadata packet rebuilds the MetaBundle,
 * and a controller packet stored before that metadata is then read against the new bundle. Reading
 * finds each packet stream's band id and passes its oldest sequence number and time to the
 * tracker, using one of two layouts chosen from the payload names.
 */
package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SourceDataImpl implements SourceData {

    /**
     * 1000 * 60 * 10 = 600000 ms. The buffer uses it as its retention time, and cachePacket uses
     * it as the length of the window after which the metadata-requested flag is cleared.
     */
    private static final int MAX_TIME_TO_CACHE = 1000 * 60 * 10; // 10 minutes
    private final NmxField m_dataSrc;
    private final PacketBuffer m_packetCache = new PacketBuffer(MAX_TIME_TO_CACHE);
    private NPPacket m_lastSohControllerMeta;
    private NPPacket m_lastSohController;
    private MetaBundle m_metaBundle;
    /**
     * Start of the current caching window; cachePacket moves it forward once more than
     * MAX_TIME_TO_CACHE has passed.
     */
    private long m_cacheTime = System.currentTimeMillis();
    private boolean m_metadataRequested = false;
    /**
     * Stays -1 until setMetadataSequenceNumber is called.
     */
    private int m_metadataSeqNumber = -1;
    private boolean m_controllerDataRequested = false;
    /**
     * Set by decideVersionTwo from the payload names of the last recognised SOH controller packet;
     * selects which extraction layout extractSequenceNumberInfo uses.
     */
    private boolean m_versionTwo = true;
    private final NpToNmxpPacketDistributor m_converter;
    private final OldestSeqNumberTracker m_tracker;

    public SourceDataImpl(NmxField src, NpToNmxpPacketDistributor npToNmxpPacketDistributor, OldestSeqNumberTracker tracker) {
        m_dataSrc = src;
        m_converter = npToNmxpPacketDistributor;
        m_tracker = tracker;
    }

    public boolean isVersionTwo() {
        return m_versionTwo;
    }

    public NmxField getDataSource() {
        return m_dataSrc;
    }

    public boolean isMetadataRequested() {
        return m_metadataRequested;
    }

    public boolean isControllerRequested() {
        return m_controllerDataRequested;
    }

    protected int getMetadataSequenceNumber() {
        return m_metadataSeqNumber;
    }

    public void setMetadataSequenceNumber(int seqNumber) {
        m_metadataSeqNumber = seqNumber;
    }

    public void cachePacket(NPPacket packet) {
        if (Log.isVerbose()) {
            Log.verbose(this, 232, "Oldest SeqNumber info not received yet.  "
                    + "Caching packet: " + packet.getSeqNo() + ": " + packet.getBandId());
        }
        synchronized (m_packetCache) {
            // A packet that arrives 600001 ms after m_cacheTime clears the metadata-requested flag
            // and starts a new window from the current time.
            if (System.currentTimeMillis() - m_cacheTime > MAX_TIME_TO_CACHE) {
                setMetadataRequested(false);
                m_cacheTime = System.currentTimeMillis();
            }
            m_packetCache.add(packet);
            // Every cached packet leads to a SOH controller request through the tracker, with this
            // object passed as the requester.
            m_tracker.requestSohController(packet, this);
        }
    }

    private MetaBundle getMetaBundle() {
        return m_metaBundle;
    }

    private void setMetaBundle(MetaBundle triples) {
        m_metaBundle = triples;
    }

    public boolean haveSohControllerMeta(int metaSeqNo) {
        // True only when stored metadata exists and its sequence number equals metaSeqNo.
        return haveSohControllerMeta() && m_lastSohControllerMeta.getSeqNo() == metaSeqNo;
    }

    protected boolean haveSohControllerMeta() {
        return m_lastSohControllerMeta != null;
    }

    /**
     * Rebuilds each buffered packet through NpPacketFactory, hands it to the distributor in buffer
     * order and removes it through the iterator, so a loop that finishes leaves the buffer empty.
     * Returns at once when nothing is buffered.
     */
    public void processCache() {
        if (m_packetCache.size() < 1) {
            return;
        }
        Log.info(this, 246, "Processing data cache for " + m_dataSrc);
        int numPackets = 0;
        List<NPPacket> cache = m_packetCache.getBuffer();
        long time = System.currentTimeMillis();
        // cachePacket holds the same lock, so no packet is added while the list is being walked.
        synchronized (m_packetCache) {
            for (Iterator<NPPacket> it = cache.iterator(); it.hasNext();) {
                NPPacket packet = it.next();                
                m_converter.distributePacket(NpPacketFactory.instance().create(packet));
                numPackets++;
                it.remove();
            }
        }
        time = System.currentTimeMillis() - time;
        if (Log.isVerbose()) {
            Log.verbose(this, 248, "Cache processed " + numPackets + " packets in "
                    + time + " ms for " + m_dataSrc);
        }
    }

    public void setMetadataRequested(boolean requested) {
        m_metadataRequested = requested;
    }

    public void setControllerRequested(boolean requested) {
        m_controllerDataRequested = requested;
    }

    protected void setLastSohControllerMeta(NPPacket pkt) {
        m_lastSohControllerMeta = pkt;
    }

    protected NPPacket getLastSohControllerMeta() {
        return m_lastSohControllerMeta;
    }

    public void setLastSohController(NPPacket pkt) {
        m_lastSohController = pkt;
    }

    protected NPPacket getLastSohController() {
        return m_lastSohController;
    }

    /**
     * Does nothing when decideVersionTwo finds neither recognised token. Otherwise it looks up
     * every packet stream resource in the current MetaBundle and reads the oldest sequence
     * information from this packet's own triples. Any exception is logged and ends the processing
     * of this packet.
     */
    public void processSohControllerPacket(NPPacket npPacket) {
        if (!decideVersionTwo(npPacket)) {
            return;
        }
        try {
            TriplesBundle triples = npPacket.getTriples();
            Collection packetStreams = getMetaBundle().getResourcesOfType(PredefinedTokens.NMX_TYPE_PACKETSTREAM, -1);
            if (Log.isDebug()) {
                Log.debug(this, 246, "Found " + packetStreams.size() + " packet streams in SOH Controller data");
            }
            for (Iterator it = packetStreams.iterator(); it.hasNext();) {
                NmxField packetStream = (NmxField) it.next();
                BandId bandId = extractBandId(packetStream);
                if (Log.isDebug()) {
                    Log.debug(this, 245, "BandId: " + bandId + " pktStream: " + packetStream);
                }
                // Streams with no resolvable band id, or whose data source is UNKNOWN, are
                // skipped.
                if (bandId != null && !bandId.getDataSource().equals(InstrumentId.UNKNOWN)) {
                    extractSequenceNumberInfo(packetStream, triples, bandId);
                }
            }
        } catch (Exception e) {
            Log.warning(this, 5, "Could not process Soh Controller Packet from " + npPacket.getBandId(), e);
        }
    }

    /**
     * Scans payload names in order and stops at the first IndexedToken whose field is one of two
     * tokens. A SOH packet-stream payload sets m_versionTwo to false, and an
     * oldest-sequence-number field sets it to true. When neither appears, it returns false and
     * leaves m_versionTwo unchanged.
     */
    private boolean decideVersionTwo(NPPacket npPacket) {
        for (Iterator it = npPacket.getPayloadNames().iterator(); it.hasNext();) {
            NmxField name = (NmxField) it.next();
            if (name instanceof IndexedToken) {
                NmxField field = ((IndexedToken) name).getField();
                if (field.equals(PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM)) {
                    m_versionTwo = false;
                    return true;
                } else if (field.equals(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO)) {
                    m_versionTwo = true;
                    return true;
                }
            }
        }
        return false;
    }

    private void extractSequenceNumberInfo(NmxField packetStream, TriplesBundle triples, BandId bandId) {
        if (isVersionTwo()) {
            extractSequenceNumberInfoFromVersionTwo(packetStream, triples, bandId);
        } else {
            extractSequenceNumberInfoFromVersionThree(packetStream, triples, bandId);
        }
    }

    /**
     * Takes the first rdf value triple of the subject when there are several, and returns null
     * when there are none. A non-numeric object makes the Long constructor throw
     * NumberFormatException.
     */
    private Long getLongFromTriples(TriplesBundle triples, NmxField object) {
        TriplesBundle bundle = triples.getWithSubjectPredicate(object, PredefinedTokens.RDF_VALUE);
        if (bundle.size() < 1) {
            return null;
        }
        Triple longTriple = (Triple) bundle.iterator().next();
        String number = longTriple.getObject();
        return new Long(number);
    }

    /**
     * The band id is the rdf value of the first packet-stream type name that also appears as an
     * object in this stream's own metadata. Null is returned, after logging, when no such name is
     * found or when it does not have exactly one value.
     */
    private BandId extractBandId(NmxField packetStream) {
        Collection<NmxField> typeNames = getMetaBundle().getResources(PredefinedTokens.NMX_TYPE_PACKETSTREAM, -1,
                PredefinedTokens.NMX_TYPE_NAME, -1);
        MetaBundle streamMeta = getMetaBundle().getMetadata(packetStream);
        NmxField valueSubject = null;
        Collection<Triple> streamData = streamMeta.getTriples();
        for (NmxField typeName : typeNames) {
            for (Triple triple : streamData) {
                NmxField obj = triple.getObjectField();
                if (typeName.equals(obj)) {
                    valueSubject = obj;
                    break;
                }
            }
            if (valueSubject != null) {
                break;
            }
        }
        if (valueSubject == null) {
            Log.error(this, 249, "Cannot find value subject for band id.");
            return null;
        }
        TriplesBundle bandIdBundle = getMetaBundle().getWithSubjectPredicate(valueSubject, PredefinedTokens.RDF_VALUE);
        Collection<Triple> bandIdTriples = bandIdBundle.getTriples();
        if (bandIdTriples.size() != 1) {
            Log.error(this, 250, "Cannot find bandId");
            return null;
        }
        Triple triple = bandIdTriples.iterator().next();
        String bandId = triple.getObject();
        // Removes one trailing slash, so "a/b/" becomes "a/b".
        if (bandId.charAt(bandId.length() - 1) == '/') {
            bandId = bandId.substring(0, bandId.length() - 1);
        }
        return new BandId(bandId);
    }

    /**
     * Version three layout: follows parts from the packet stream to its oldest-sequence-number
     * part, then to that part's details part, then to the sequence number and time parts. The part
     * structure comes from the metadata, and the values come from this packet's triples. Returns
     * false when the first two parts are missing or when a lookup throws MultipleValuesException.
     * Returns true when either value is passed to the tracker.
     */
    private boolean extractSequenceNumberInfoFromVersionThree(NmxField packetStream, TriplesBundle data, BandId bandId) {
        boolean success = false;
        MetaBundle meta = getMetaBundle();
        try {
            NmxField osnResource = meta.getPartOfType(packetStream, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM);
            if (osnResource == null) {
                return false;
            }
            NmxField osnDetailsResource = meta.getPartOfType(osnResource, PredefinedTokens.NMX_TYPE_OLDESTSEQNUM_DETAILS);
            if (osnDetailsResource == null) {
                return false;
            }
            NmxField seqNumResource = meta.getPartOfType(osnDetailsResource, PredefinedTokens.NMX_TYPE_SEQNUM);
            if (seqNumResource != null) {
                NmxField seqNum = data.getObjectWithSubjectPredicate(seqNumResource, RdfSchema.RDF_VALUE);
                if (seqNum != null) {
                    // The value field's text is parsed as a Long, so non-numeric text throws
                    // NumberFormatException, which the caller's catch block logs.
                    setOldestSeqNum(bandId, new Long(seqNum.toString()));
                    success = true;
                }
            }
            NmxField timeResource = meta.getPartOfType(osnDetailsResource, PredefinedTokens.NMX_TYPE_TIME);
            if (timeResource != null) {
                NmxField time = data.getObjectWithSubjectPredicate(timeResource, RdfSchema.RDF_VALUE);
                if (time != null) {
                    setOldestSeqNumTime(bandId, new Long(time.toString()));
                    success = true;
                }
            }
        } catch (MultipleValuesException e) {
            Log.warning(this, 5, "Could not understand SOH", e);
            return false;
        }
        return success;
    }

    /**
     * Version two layout: each oldest-sequence-number part of the stream must have exactly one
     * group, or it is skipped. The group's parts are matched by type: sequence number and time
     * parts read their values from this packet's triples, and parts of any other type or with no
     * type are ignored.
     */
    private boolean extractSequenceNumberInfoFromVersionTwo(NmxField packetStream, TriplesBundle triples, BandId bandId) {
        boolean success = false;
        Collection<NmxField> oldestSeqNumResources = getMetaBundle().getPartsOfType(packetStream,
                PredefinedTokens.NMX_TYPE_OLDESTSEQNUM);
        MetaBundle meta = getMetaBundle();
        for (NmxField oldestSeqNumResource : oldestSeqNumResources) {
            TriplesBundle groupBundle = meta.getWithSubjectPredicate(oldestSeqNumResource,
                    PredefinedTokens.NMX_TERMS_HASGROUP);
            if (groupBundle.size() != 1) {
                continue;
            }
            Triple groupTriple = (Triple) groupBundle.iterator().next();
            NmxField groupObject = groupTriple.getObjectField();
            Collection<Triple> seqAndTimeBundle = meta.getWithSubjectPredicate(groupObject,
                    PredefinedTokens.DC_HAS_PART).getTriples();
            for (Triple triple : seqAndTimeBundle) {
                NmxField obj = triple.getObjectField();
                NmxField type = getMetaBundle().getType(obj);
                if (type == null) {
                    continue;
                }
                if (type.equals(PredefinedTokens.NMX_TYPE_SEQNUM)) {
                    Long val = getLongFromTriples(triples, obj);
                    // A missing value is logged but still sent to the tracker as null, and it
                    // still makes the result true.
                    if (val == null) {
                        Log.error(this, 251, "Cannot find seq number subject for " + packetStream);
                    }
                    setOldestSeqNum(bandId, val);
                    success = true;
                } else if (type.equals(PredefinedTokens.NMX_TYPE_TIME)) {
                    Long val = getLongFromTriples(triples, obj);
                    if (val == null) {
                        Log.error(this, 252, "Cannot find sequence number time subject for " + packetStream);
                    }
                    setOldestSeqNumTime(bandId, val);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Throws IllegalArgumentException for any band other than SOH controller metadata. The bundle
     * is rebuilt only when no metadata is stored or when this packet differs in sequence number or
     * time, so a repeat of the same metadata keeps the current bundle. A controller packet that
     * was stored earlier is then processed once and cleared.
     */
    public void processSohControllerMetaPacket(NPPacket npPacket) {
        NmxField bandName = npPacket.getBandId().getBandName();
        if (!bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER_META)) {
            throw new IllegalArgumentException("Packet must be SOH Controller Metadata");
        }
        if (Log.isVerbose()) {
            Log.verbose(this, 244, "Meta packet for band: " + npPacket.getBandId()
                    + " seqNo: " + npPacket.getSeqNo() + " size: " + npPacket.getSize());
        }
        if (!haveSohControllerMeta(npPacket.getSeqNo()) ||
                m_lastSohControllerMeta.getSeqNo() != npPacket.getSeqNo() ||
                m_lastSohControllerMeta.getTime() != npPacket.getTime()) {
            m_lastSohControllerMeta = npPacket;
            buildMetaBundle();
        }
        if (m_lastSohController != null) {
            processSohControllerPacket(m_lastSohController);
            m_lastSohController = null;
        }
    }

    private void buildMetaBundle() {
        // Starts from an empty bundle each time, so triples from earlier metadata are not carried
        // over.
        setMetaBundle(new MetaBundle());
        if (haveSohControllerMeta()) {
            getMetaBundle().addTriples(m_lastSohControllerMeta.getTriples().getTriples());
        }
    }

    private void setOldestSeqNum(BandId bandId, Long seqNum) {
        m_tracker.setOldestSeqNum(bandId, seqNum);
    }

    private void setOldestSeqNumTime(BandId bandId, Long time) {
        m_tracker.setOldestSeqNumTime(bandId, time);
    }
}
