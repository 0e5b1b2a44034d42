/*
 * Answers store queries for a remote store over HTTP. Bands, availability and the oldest packet
 * time go through the strategy that the factory gives. Latest packets, packet streams, usage
 * figures and map regions are fetched from fixed /retrieval paths through the helper, with the
 * retry count and interval read from ProxyStoreHelper on each request. Packet replies are decoded
 * from the binary body, while usage and region replies are RDF. RDF replies are loaded into a
 * model and walked from a resource of the expected type down to its parts, and each client is
 * ended in a finally block once its body is read.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.field.LocationField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapRectangle;
import ca.syberia.geographic.MapRegion;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.QueryString;
import ca.syberia.web.RdfHttpClient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Proxy for a store reached over HTTP that serves the /retrieval servlets (version three). Bands
 * and availability come from the strategy the factory makes for this store; packets, store usage
 * and the map region are requested here through the helper. A 410 reply means no data.
 */
public class VersionThreeProxyStore extends AbstractProxyStore {

    /**
     * Paths on the store's web server, passed to the helper with getIpAddressAndPort() on each
     * request.
     */
    private static final String LATEST_PACKET_URI = "/retrieval/latestPacket";
    private static final String PACKETS_URI = "/retrieval/packetForTimeAndSeqenceRange";
    private static final String STORE_PERCENT_USED_URI = "/retrieval/storePercentUsed";
    private static final String STORE_SPACE_USED_URI = "/retrieval/storeSpaceUsed";
    private static final String AVAILABLE_MAP_REGION_URI = "/retrieval/availableMapRegion";
    /**
     * Query parameter names: bands is always sent, and each range pair is sent only when the
     * caller passed that range.
     */
    private static final String BANDS_PARAM = "bands";
    private static final String START_TIME_PARAM = "startNanos";
    private static final String END_TIME_PARAM = "endNanos";
    private static final String START_SEQ_NUM_PARAM = "startSeqNum";
    private static final String END_SEQ_NUM_PARAM = "endSeqNum";

    private final VersionThreeProxyStoreHelper m_helper;
    /**
     * Asked for the strategy on every call instead of holding one, so whatever the factory gives
     * at that moment is used.
     */
    private final ProxyStoreFactory.ProxyStoreStrategyFactory<VersionThreeProxyStore> m_strategy;

    /**
     * @param ipAddress the store's host
     * @param port the store's web port
     * @param helper makes the requests
     * @param strategy gives the strategy for bands and availability, once initialised with this
     *        store
     */
    public VersionThreeProxyStore(String ipAddress, int port, VersionThreeProxyStoreHelper helper,
                                  ProxyStoreFactory.ProxyStoreStrategyFactory<VersionThreeProxyStore> strategy) {
        // The helper goes to the base class as well as into m_helper.
        super(helper, ipAddress, port);
        m_helper = helper;
        m_strategy = strategy;
    }

    @Override
    public ProxyStoreStrategy<VersionThreeProxyStore> getStrategy() {
        return m_strategy.getStrategy();
    }

    @Override
    public Set<BandId> getBandIds() throws StoreException {
        return getStrategy().getBandIds(this);
    }

    @Override
    public List<PacketRange> getAvailableRanges(BandId band, TimeRange time) throws StoreException,
                    TooManyGapsInStoreException {
        return getStrategy().getAvailableRanges(this, band, time);
    }

    @Override
    protected PacketRangeList<PacketRange> getAvailableRanges(BandId band) throws StoreException,
                    TooManyGapsInStoreException {
        return getStrategy().getAvailableRanges(this, band);
    }

    /**
     * @return the latest packet of the band in the store, or null if it has none
     */
    @Override
    public NPPacket getMostRecentPacket(BandId bandId) throws StoreException, IOException {
        // The retry count and interval are read anew for this request, not kept from construction.
        GenericHttpClient client = m_helper.connectAndGetGenericResponse(getIpAddressAndPort(), LATEST_PACKET_URI,
            ProxyStoreHelper.getQueryStringForBand(bandId), ProxyStoreHelper.getNumHttpRetries(),
            ProxyStoreHelper.getHttpRetryIntervalMillis(), "latest packet of " + bandId);
        // A null client means the band has no latest packet; null is returned rather than thrown.
        if (client == null) {
            return null;
        }
        NPPacket packet;
        try {
            // Only one packet is decoded from the body, and anything after it is ignored.
            packet = NpPacketFactory.instance().create(new DataInputStream(client.getResponseBodyAsStream()));
        } finally {
            // Ended once the packet is decoded, also when decoding throws, so the band check below
            // never runs with an open client.
            client.end();
        }
        // A packet of another band is an error here, whereas getPacketsForBand skips such packets
        // without a word.
        if (!bandId.equals(packet.getBandId())) {
            throw new ProxyStoreException("The band of the latest packet, " + packet.getBandId()
                + ", is not the requested " + bandId);
        }
        return packet;
    }

    /**
     * Requests the packets of each of the handler's bands in turn, within the sequence range, the
     * time range, or both, and passes those of the band to the handler.
     */
    @Override
    public void getUsingSequenceAndTime(NpPacketHandler handler, SequenceRange sequenceRange, TimeRange timeRange)
        throws IOException, StoreException {
        // Checked before init, so a bad call leaves the handler unstarted.
        if (sequenceRange == null && timeRange == null) {
            throw new IllegalArgumentException("A sequence range or a time range is needed");
        }
        // Bands are read before init. A null collection still gets init and finish but no band.
        Collection<BandId> bands = handler.getBandIds();
        handler.init();
        if (bands != null) {
            // The loop stops between bands once the handler reports done, and null band ids are
            // skipped without startNextBand.
            for (Iterator<BandId> it = bands.iterator(); it.hasNext() && !handler.isDone(); ) {
                BandId bandId = it.next();
                if (bandId != null) {
                    handler.startNextBand(bandId);
                    getPacketsForBand(handler, bandId, sequenceRange, timeRange);
                }
            }
        }
        // Reached only if no band's request threw, since exceptions from getPacketsForBand pass
        // straight out.
        handler.finish();
    }

    private void getPacketsForBand(NpPacketHandler handler, BandId bandId, SequenceRange sequenceRange,
                                   TimeRange timeRange) throws IOException {
        // Example: band B with a time range only gives bands=B, startNanos and endNanos; with both
        // ranges, all five terms are sent.
        QueryString query = new QueryString(BANDS_PARAM, bandId.toString());
        if (timeRange != null) {
            query.addTerm(START_TIME_PARAM, timeRange.getStart());
            query.addTerm(END_TIME_PARAM, timeRange.getEnd());
        }
        if (sequenceRange != null) {
            query.addTerm(START_SEQ_NUM_PARAM, sequenceRange.getStart());
            query.addTerm(END_SEQ_NUM_PARAM, sequenceRange.getEnd());
        }
        GenericHttpClient client = m_helper.connectAndGetGenericResponse(getIpAddressAndPort(), PACKETS_URI,
            query, ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(),
            "packets of " + bandId);
        // No client: the handler gets no packets for this band, and the caller moves on to the
        // next one.
        if (client == null) {
            return;
        }
        try {
            // Buffered so that hasMore can mark and reset; BufferedInputStream supports mark.
            InputStream body = new BufferedInputStream(client.getResponseBodyAsStream());
            DataInputStream in = new DataInputStream(body);
            // done is checked before each packet and the body is peeked one byte ahead, so an
            // empty or fully read body ends the loop without an exception.
            while (!handler.isDone() && hasMore(body)) {
                NPPacket packet = NpPacketFactory.instance().create(in);
                // Packets of other bands in the reply are dropped without error.
                if (bandId.equals(packet.getBandId())) {
                    handler.process(packet);
                }
            }
        } catch (EOFException e) {
            // An EOFException while decoding means the body stopped inside a packet, and it is
            // reported as a ProxyStoreException.
            throw new ProxyStoreException("The packets of " + bandId + " from " + getStoreId() + " end part way", e);
        } finally {
            client.end();
        }
    }

    /**
     * Peeks one byte without consuming it: mark(1) lets reset go back to it, and -1 means the
     * stream has ended.
     */
    private static boolean hasMore(InputStream in) throws IOException {
        in.mark(1);
        int next = in.read();
        in.reset();
        return next != -1;
    }

    @Override
    public float percentUsed() {
        // A null band asks for the figure of the whole store. As percentUsed() declares no checked
        // exception, the ProxyStoreException thrown by getUsage must be unchecked.
        return getUsage(STORE_PERCENT_USED_URI, null, PredefinedTokens.NMX_TYPE_PERCENTAGE,
            PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED).floatValue();
    }

    @Override
    public float percentUsed(BandId bandId) throws StoreException {
        // The same request with the band, read from the band's part of the percentage resource.
        return getUsage(STORE_PERCENT_USED_URI, bandId, PredefinedTokens.NMX_TYPE_PERCENTAGE,
            PredefinedTokens.NMX_TYPE_STORE_PERCENT_USED).floatValue();
    }

    @Override
    public long getSpaceUsed() {
        // The store-wide space figure, narrowed from NmxNumber to long.
        return getUsage(STORE_SPACE_USED_URI, null, PredefinedTokens.NMX_TYPE_SPACE_USED,
            PredefinedTokens.NMX_TYPE_STORE_SPACE_USED).longValue();
    }

    @Override
    public long getSpaceUsed(BandId bandId) throws StoreException {
        return getUsage(STORE_SPACE_USED_URI, bandId, PredefinedTokens.NMX_TYPE_SPACE_USED,
            PredefinedTokens.NMX_TYPE_STORE_SPACE_USED).longValue();
    }

    /**
     * Reads a usage figure: for the whole store when bandId is null, else for the band, whose
     * resource is a part of the response's resource of the given type.
     */
    private NmxNumber getUsage(String uri, BandId bandId, NmxField resourceType, NmxField valueType) {
        // description names the request in errors, for example STORE_SPACE_USED_URI with band B
        // gives "/retrieval/storeSpaceUsed of B".
        QueryString query = ProxyStoreHelper.getQueryStringForBand(bandId);
        String description = uri + (bandId == null ? "" : " of " + bandId);
        try {
            NmxRdfModel model = getRdfResponse(uri, query, description);
            // A reply of no data is an error for usage, unlike getAvailableMapRegion, which
            // returns null for it.
            if (model == null) {
                throw new ProxyStoreException("No " + description + " from " + getStoreId());
            }
            NmxField resource = model.getResource(resourceType);
            if (resource == null) {
                throw new ProxyStoreException("The reply for " + description + " has no " + resourceType);
            }
            NmxField owner = resource;
            // For a band, the figure hangs off the first band part of the resource, taken after
            // isBandIdValid is called on the band parts.
            if (bandId != null) {
                Collection<NmxField> bands = model.getPartsOfType(resource, PredefinedTokens.NMX_TYPE_BAND);
                VersionThreeProxyStoreHelper.isBandIdValid(bandId, bands);
                owner = bands.iterator().next();
            }
            Collection<NmxField> values = model.getPartsOfType(owner, valueType);
            if (values == null || values.isEmpty()) {
                throw new ProxyStoreException("The reply for " + description + " has no " + valueType);
            }
            // Only the first value part is read, and its RDF value is cast to NmxNumber; a value
            // of another type fails with ClassCastException.
            return (NmxNumber) model.getObjectWithSubjectPredicate(values.iterator().next(), PredefinedTokens.RDF_VALUE);
        } catch (IOException e) {
            throw new ProxyStoreException("Could not get " + description + " from " + getStoreId(), e);
        } catch (MultipleValuesException e) {
            throw new ProxyStoreException("The reply for " + description + " has several values", e);
        }
    }

    /**
     * @return the region of the band's data: the first rectangle of the band in the reply, or null
     *         if the store has none
     */
    @Override
    public MapRegion getAvailableMapRegion(BandId bandId) {
        String description = "map region of " + bandId;
        try {
            NmxRdfModel model = getRdfResponse(AVAILABLE_MAP_REGION_URI, ProxyStoreHelper.getQueryStringForBand(bandId), description);
            // No data for the band gives a null region rather than an exception.
            if (model == null) {
                return null;
            }
            NmxField region = model.getResource(PredefinedTokens.NMX_TYPE_REGION);
            if (region == null) {
                throw new ProxyStoreException("The reply for " + description + " has no region");
            }
            Collection<NmxField> bands = model.getPartsOfType(region, PredefinedTokens.NMX_TYPE_BAND);
            VersionThreeProxyStoreHelper.isBandIdValid(bandId, bands);
            // The parts of the first band part are taken as rectangles, and only the first
            // rectangle is used.
            Collection<NmxField> rectangles = model.getParts(bands.iterator().next());
            if (rectangles == null || rectangles.isEmpty()) {
                throw new ProxyStoreException("The reply for " + description + " has no rectangle");
            }
            NmxField rectangle = rectangles.iterator().next();
            EarthLocation northWest = getCorner(model, rectangle, PredefinedTokens.NMX_TYPE_NW_COORDINATE);
            EarthLocation southEast = getCorner(model, rectangle, PredefinedTokens.NMX_TYPE_SE_COORDINATE);
            // A missing corner or location gives null, not an exception.
            if (northWest == null || southEast == null) {
                return null;
            }
            return new MapRectangle(northWest, southEast);
        } catch (IOException e) {
            throw new ProxyStoreException("Could not get " + description + " from " + getStoreId(), e);
        } catch (MultipleValuesException e) {
            throw new ProxyStoreException("The reply for " + description + " has several values", e);
        }
    }

    private static EarthLocation getCorner(NmxRdfModel model, NmxField rectangle, NmxField cornerType)
        throws MultipleValuesException {
        // Takes the first corner part of the type and the location of that part; the location is
        // cast to EarthLocation.
        Collection<NmxField> corners = model.getPartsOfType(rectangle, cornerType);
        if (corners == null || corners.isEmpty()) {
            return null;
        }
        LocationField location = (LocationField) model.getObjectWithSubjectPredicate(corners.iterator().next(),
            PredefinedTokens.NMX_TERMS_LOCATION);
        return location == null ? null : (EarthLocation) location.getLocation();
    }

    /**
     * @return the reply as a model, or null for a 410 (no data)
     */
    private NmxRdfModel getRdfResponse(String uri, QueryString query, String description) throws IOException {
        // The count and interval are read anew for each request, as in the other requests.
        RdfHttpClient client = m_helper.wrappedConnectAndGetRdfResponse(getIpAddressAndPort(), uri, query,
            ProxyStoreHelper.getNumHttpRetries(), ProxyStoreHelper.getHttpRetryIntervalMillis(), description);
        if (client == null) {
            return null;
        }
        RdfModel rdf;
        try {
            // The RDF is read in full before end() in the finally block, and the model is built
            // after the client is ended.
            rdf = client.getResponseRdf();
        } finally {
            client.end();
        }
        return RdfModelFactory.loadNmxRdfModel(rdf);
    }

    /**
     * The oldest packet the store still holds for the band is at the start of its overall
     * available time; 0 when the store has no data for the band.
     */
    @Override
    public long getOldestLivePacketTime(BandId band) throws StoreException {
        // A null overall time means no data for the band, which gives 0.
        TimeRange overall = getStrategy().getOverallAvailableTime(this, band);
        return overall == null ? 0L : overall.getStart();
    }

    @Override
    public long getOldestLivePacketTime(ProgressMonitor monitor, BandId band) throws StoreException {
        // The monitor is told this store is done only after the lookup returns; if the lookup
        // throws, setDone is not called.
        long oldest = getOldestLivePacketTime(band);
        monitor.setDone(this);
        return oldest;
    }
}
