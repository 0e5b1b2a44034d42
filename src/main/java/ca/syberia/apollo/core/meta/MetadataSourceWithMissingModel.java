/*
 * Wraps a metadata source, obtained afresh from a getter on each call, so that digitizer time
 * series bands always have metadata. Requests for a metadata packet go to the wrapped source when
 * it has the band. For time series bands the result is then patched: a packet from the source gets
 * the instrument id and type triples if they are missing, and a missing packet is built from
 * scratch. Missing band ids are found by checking, for each digitizer, three expected time series
 * meta bands against the source's list. Static helpers can also fake those packets and send them
 * to data acquisition when licensing and the store allow it.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.packetsource.InternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.meta.AbstractMetadata;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;
import ca.syberia.meta.source.MetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A MetadataSource that adds the missing model triples to the metadata packets of the
 * delegate source, and fakes time series metadata where none exists. Everything else is
 * passed through.
 */
public class MetadataSourceWithMissingModel implements MetadataSource {

    /**
     * The meta bands each digitizer data source is expected to have; any that the source does not
     * list are reported as missing.
     */
    private static final NmxField[] TIMESERIES_META_BAND_NAMES = new NmxField[] {
        PredefinedTokens.BAND_TIME_SERIES_1_META,
        PredefinedTokens.BAND_TIME_SERIES_2_META,
        PredefinedTokens.BAND_TIME_SERIES_3_META,
    };

    private final MetadataSourceGetter m_getter;

    /**
     * Filled on first use by getMissingMetadataBandIds() and then reused, so it holds the bands
     * found at that first call.
     */
    private Collection<BandId> m_missingMetadataBands;

    public MetadataSourceWithMissingModel(final MetadataSourceGetter delegate) {
        m_getter = delegate;
    }

    /**
     * Returns null instead of throwing when the getter has no source, so callers that check for
     * null can fall back to faked metadata.
     */
    MetadataSource getSource() {
        MetadataSource result;
        try {
            result = m_getter.getMetadataSource();
        } catch (final NoMetadataSourceException e) {
            result = null;
        }
        return result;
    }

    @Override
    public Set<InstrumentId> getDataSources() throws Exception {
        // Availability is checked first, so a missing source gives an empty set instead of an
        // exception.
        if (m_getter.isMetadataSourceAvailable()) {
            return m_getter.getMetadataSource().getDataSources();
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public String getId() {
        return getSource().getId();
    }

    @Override
    public Collection<BandId> getMetadataBandIds() {
        final MetadataSource source = getSource();
        // With no source there are no bands, and nothing is faked either.
        if (source == null) {
            return Collections.emptyList();
        }
        // The faked band ids are added straight into the collection returned by the source.
        final Collection<BandId> metadataBandIds = source.getMetadataBandIds();
        metadataBandIds.addAll(getMissingMetadataBandIds());
        return metadataBandIds;
    }

    /**
     * Should only be used by getMetadataBandIds()
     */
    private Collection<BandId> getMissingMetadataBandIds() {
        if (m_missingMetadataBands == null) {
            m_missingMetadataBands = getMissingMetadataBandIds(getSource());
        }
        return m_missingMetadataBands;
    }

    private static Collection<BandId> getMissingMetadataBandIds(final MetadataSource source) {
        try {
            // Any exception, for example from getDataSources(), is treated as nothing missing,
            // giving an empty list.
            return findExtraMetaBands(source, source.getMetadataBandIds());
        } catch (final Exception e) {
            return Collections.emptyList();
        }
    }

    @Override
    public NPPacket getMetadataPacket(final NPPacket packet) throws IOException {
        NPPacket metadataPacket = null;
        final BandId metaBandId = packet.getHeader().getMetaBandId();
        final MetadataSource source = getSource();
        // The source is asked only for bands it has; otherwise null is passed on so a packet can
        // be faked below.
        if (source != null && source.hasBand(metaBandId)) {
            metadataPacket = source.getMetadataPacket(packet);
        }
        metadataPacket = getMetadataPacketWithMissingModel(packet.getBandId(), metaBandId,
                metadataPacket);
        return metadataPacket;
    }

    @Override
    public NPPacket getMostRecentPacket(final BandId metaBandId) throws IOException {
        NPPacket metadataPacket = null;
        final MetadataSource source = getSource();
        if (source != null && source.hasBand(metaBandId)) {
            metadataPacket = source.getMostRecentPacket(metaBandId);
        }

        // A most-recent request carries only the meta band, so the data band used to decide
        // whether to patch or fake is derived from it.
        final BandId dataBandId = AbstractMetadata.getBandIdForMetadata(metaBandId);
        metadataPacket = getMetadataPacketWithMissingModel(dataBandId, metaBandId, metadataPacket);
        return metadataPacket;
    }

    @Override
    public boolean isReady() {
        return getSource().isReady();
    }

    @Override
    public boolean hasBand(final BandId band) {
        return getSource().hasBand(band);
    }

    private NPPacket getMetadataPacketWithMissingModel(final BandId dataBandId,
            final BandId metaBandId, NPPacket metadataPacket) {

        // only do something for time series bands ...
        if (dataBandId.isTimeSeries()) {
            // With no packet from the source, one is faked with the current time; this is still
            // null when the data source is not a digitizer.
            if (metadataPacket == null) {
                metadataPacket = fakeTimeSeriesMetadataPacket(Time.nowNanos(), dataBandId,
                        metaBandId);
            } else {
                // A packet from the source is patched in place; the result is null if it has no
                // meta payload.
                metadataPacket = addMissingModel(metadataPacket);
            }
        }
        return metadataPacket;
    }

    private static Collection<BandId> findExtraMetaBands(final MetadataSource source,
            final Collection<BandId> metadataBandIds) throws Exception {

        final Set<InstrumentId> dataSources = source.getDataSources();
        // dataSources could be sized with some factor X > 1, rather
        // than 3.
        final Collection<BandId> result = new ArrayList<BandId>(3 * dataSources.size());
        for (final InstrumentId dataSource : dataSources) {
            // Only digitizers get faked bands; other data sources add nothing, however many meta
            // bands they lack.
            if (shouldFakeMetadata(dataSource)) {
                for (int i = 0; i < TIMESERIES_META_BAND_NAMES.length; ++i) {
                    final BandId expectedTimeseriesMetadataBand = BandId.get(dataSource,
                            TIMESERIES_META_BAND_NAMES[i]);
                    // If a digitizer lists one of the three bands, only the other two are added.
                    if (!metadataBandIds.contains(expectedTimeseriesMetadataBand)) {
                        result.add(expectedTimeseriesMetadataBand);
                        if (Log.isDebug()) {
                            Log.debug(MetadataSourceWithMissingModel.class, 1,
                                    "Expected metadata band: " + expectedTimeseriesMetadataBand);
                        }
                    }
                }
            }
        }

        if (result.isEmpty() && Log.isDebug()) {
            Log.debug(MetadataSourceWithMissingModel.class, 2, "No missing metadata in " + source);
        }

        return result;
    }

    private static boolean shouldFakeMetadata(final InstrumentId dataSource) {
        return InstrumentId.isDigitizer(dataSource);
    }

    /*
     * Adds the missing triples to the metadata packet, which was assumed to come from
     * the original MetadataSource.
     */
    private NPPacket addMissingModel(final NPPacket packet) {
        final BandId bandId = packet.getBandId();


        // this adds model if not present
        final List<Payload> payloads = packet.getPayloadsByName(PredefinedTokens.PAYLOAD_META);

        // With no meta payload there is nothing to patch, and null is returned in place of the
        // packet.
        if (payloads != null && !payloads.isEmpty()) {
            // Only the first meta payload is patched, and it must be an RDFPayload or the cast
            // throws.
            final RDFPayload payload = (RDFPayload)payloads.get(0);
            final InstrumentId instrumentId = bandId.getDataSource();
            final RdfModelReadOnly triples = payload.getRdfModel();
            // The two triples are added only when the model has no type for the instrument, so a
            // packet that already has one is left unchanged.
            if (triples.getType(instrumentId) == null) {
                final boolean stripResourcePrefix = true;
                payload.addTriple(TripleFactory.triple(instrumentId,
                        PredefinedTokens.NMX_TERMS_INSTRUMENT_ID, instrumentId,
                        stripResourcePrefix));
                payload.addTriple(TripleFactory.triple(instrumentId, PredefinedTokens.RDF_TYPE,
                        instrumentId.getInstrumentType(), false));
            }
            return packet;
        }
        return null;

    }

    public static RdfModel getTimeSeriesTriples(final InstrumentId instrumentId,
            final NmxField channel, final BandId bandId, final NmxField label) {
        // Non-digitizers get the shared empty bundle, so callers need not check for null.
        if (!shouldFakeMetadata(instrumentId)) {
            return TriplesBundle.EMPTY_BUNDLE;
        }
        final RdfModel rdf = RdfModelFactory.load(12);
        final boolean stripResourcePrefix = true;
        rdf.addTriple(TripleFactory.triple(instrumentId, PredefinedTokens.NMX_TERMS_INSTRUMENT_ID,
                instrumentId, stripResourcePrefix));
        rdf.addTriple(TripleFactory.triple(instrumentId, PredefinedTokens.RDF_TYPE,
                instrumentId.getInstrumentType(), false));
        // Links the instrument to the digitizer resource, which in turn has the channel as a part
        // and is typed as a digitizer.
        rdf.addTriple(TripleFactory.triple(instrumentId, PredefinedTokens.DC_HAS_PART,
                PredefinedTokens.RESOURCE_DIGITIZER, false));
        rdf.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_DIGITIZER,
                PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_DIGITIZER,
                false));
        rdf.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_DIGITIZER,
                PredefinedTokens.DC_HAS_PART, channel, false));
        rdf.addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_DIGITIZER,
                PredefinedTokens.DC_HAS_PART, channel, false));
        rdf.addTriple(TripleFactory.triple(channel, PredefinedTokens.RDF_TYPE,
                PredefinedTokens.NMX_TYPE_TIME_SERIES, false));
        // The channel index triple is skipped for seed instruments; for others the index comes
        // from BandId.getTimeSeriesIndexFromChannel on the channel.
        if (!instrumentId.isSeed()) {
            rdf.addTriple(TripleFactory.triple(channel, PredefinedTokens.NMX_TERMS_INDEX,
                    NmxNumber.get(BandId.getTimeSeriesIndexFromChannel(channel)),
                    false));
        }
        // The label triple is optional and added only when a label is given.
        if (label != null) {
            rdf.addTriple(
                    TripleFactory.triple(channel, PredefinedTokens.RDF_LABEL, label, true));
        }

        // The channel points to its data band as a domain-relative URI reference, and to a blank
        // payload token.
        rdf.addTriple(TripleFactory.triple(channel, PredefinedTokens.NMX_TERMS_BAND,
                bandId.toField(), Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE));
        rdf.addTriple(TripleFactory.triple(channel, PredefinedTokens.NMX_TERMS_PAYLOAD,
                TokenConstants.BLANK_TOKEN, false));
        return rdf;
    }

    /*
     * Creates a metadata packet holding the time series triples for the given data band,
     * or null if no metadata should be faked for its data source.
     */
    public static NPPacket fakeTimeSeriesMetadataPacket(final long time, final BandId bandId,
            final BandId metaBandId) {
        // Returns null for non-digitizer data sources, matching the empty result of
        // getTimeSeriesTriples.
        if (!shouldFakeMetadata(bandId.getDataSource())) {
            return null;
        }

        // The packet is built on the meta band and stamped with the given time; its single meta
        // payload is a binary RDF payload.
        final NPPacket packet = NpPacketFactory.instance().create(1,
                -1, time, metaBandId, null);
        RDFPayload payload;
        payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(),
                PredefinedTokens.PAYLOAD_META);
        packet.addPayload(payload);

        final InstrumentId instrumentId = bandId.getDataSource();

        final NmxField bandName = bandId.getBandName();
        // The resource name is used when the data band's instrument equals the packet's data
        // source, and the time series channel otherwise.
        final NmxField channelResource = instrumentId.equals(packet.getDataSource())
                ? BandId.getTimeSeriesResourceName(bandId)
                : BandId.getTimeSeriesChannel(bandId);
        // When no channel resource can be derived, the packet is still returned, with an empty
        // meta payload.
        if (channelResource != null) {
            final NmxField channelLabel = BandId.getTimeSeriesLabel(bandId);
            createTimeSeriesMetadata(instrumentId, payload, channelResource, bandName,
                    channelLabel);
        }
        return packet;
    }

    private static void createTimeSeriesMetadata(final InstrumentId instrumentId,
            final RDFPayload payload, final NmxField channelResource, final NmxField bandName,
            final NmxField label) {
        // The band is rebuilt from the instrument and band name before the triples are generated.
        final BandId band = BandId.get(instrumentId, bandName);
        final RdfModel triples = getTimeSeriesTriples(instrumentId, channelResource, band, label);
        // Each generated triple is copied into the payload one by one.
        triples.forEach(payload::addTriple);
    }

    /**
     * Unlike getMetadataBandIds(), this recomputes the missing bands from the given source each
     * time, without the instance cache.
     */
    public static Collection<NPPacket> processMissingMetadata(final MetadataSource source) {
        if (!shouldProcessMissingMetadata()) {
            return Collections.emptyList();
        }
        final Collection<BandId> missingMetadataBandIds = getMissingMetadataBandIds(source);
        final Collection<NPPacket> result = new ArrayList<>(missingMetadataBandIds.size());
        for (BandId metadataBandId : missingMetadataBandIds) {
            // Each missing meta band is mapped back to its data band, faked and sent to
            // acquisition; null packets are left out of the result.
            BandId dataBandId = AbstractMetadata.getBandIdForMetadata(metadataBandId);
            NPPacket packet = processMissingMetadata(dataBandId, metadataBandId);
            if (packet != null) {
                result.add(packet);
            }
        }

        return result;
    }

    public static NPPacket processMissingMetadata(final BandId dataBandId,
            BandId metadataBandId) {
        // Rechecked here because this overload can also be called directly.
        if (shouldProcessMissingMetadata()) {
            final NPPacket packet = fakeTimeSeriesMetadataPacket(Time.nowNanos(), dataBandId,
                    metadataBandId);
            // The faked packet goes to data acquisition with a minimal packet source naming its
            // band.
            DataAcquisitionFinder.get().processPacket(packet,
                    new TimeSeriesMetadataPacketSource(packet.getBandId()));
            return packet;
        }
        return null;
    }

    private static boolean shouldProcessMissingMetadata() {
        // All four must hold: a licence exists, the acquisition feature is enabled, a default
        // store exists and the store is not read-only.
        return LicenceFinder.get() != null
                && LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/acquisition")
                && StoreRegistryFinder.get().defaultStoreExists() && StoreReadOnly.not();
    }

    /**
     * Minimal packet source for faked metadata: it reports only its band, has no meta band, and
     * its reporting switches do nothing.
     */
    static class TimeSeriesMetadataPacketSource implements InternalPacketSource {

        private final BandId m_bandId;

        public TimeSeriesMetadataPacketSource(final BandId band) {
            m_bandId = band;
        }

        @Override
        public BandId getBandId() {
            return m_bandId;
        }

        public BandId getMetaBandId() {
            return null;
        }

        @Override
        public void registerWithPacketSourceRegistry(PacketSourceRegistry registry) {
            registry.registerPacketSource(this);
        }

        @Override
        public void turnOnReporting() {
        }

        @Override
        public void turnOffReporting() {
        }

    }
}
