/*
 * Routes incoming external packets to per-instrument proxies and keeps lookup tables from
 * channels, bands, payloads, instruments and band servers to pseudo packet sources.
 * processExternalPacket finds a gateway for the packet's band server, reuses or creates a proxy
 * for the packet's data source, and registers it under the packet's band. getSourceByChannel and
 * getSourceByPayload then resolve lookups through these tables, filling the channel and payload
 * caches as they go. The reporting toggles walk a copy of the set of all sources and hand any that
 * throw to a retry thread; each later toggle detaches the previous retry thread through the shared
 * m_failureThread field.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.util.Log;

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
 * Central registry mapping bands, channels, payloads and instruments to packet sources, and the
 * global switch for reporting. The maps and sets are synchronized collections; proxy creation and
 * the two reporting toggles also take a lock.
 */
public class PacketSourceService implements PseudoPacketSourceFactory, PacketSourceRegistry,
        GlobalPacketSourceControl {

    private static final String MATCHING_CHANNEL = "Matching channel: ";
    /**
     * Pause taken by the retry thread after each single source attempt while failures remain.
     */
    private static final int PROCESS_FAILURE_PERIOD_MILLIS = 5000;
    private static final String COULD_NOT_TURN_ON_REPORTING_MSG = "Could not turn ON reporting for:";
    private static final String COULD_NOT_TURN_OFF_REPORTING_MSG = "Could not turn OFF reporting for:";
    /**
     * Every registered source; the reporting toggles act on this set, and unRegisterPacketSource
     * removes a source from here and from every map value.
     */
    private final Set<PacketSource> m_allPacketSources = Collections.synchronizedSet(new HashSet<PacketSource>());
    /**
     * Bands recorded by internalPacketSourceDiscovered; isInternalBand matches against their band
     * names only.
     */
    private final Set<BandId> m_internalBands = Collections.synchronizedSet(new HashSet<BandId>(4));
    /**
     * Band to source; a later registration for the same band replaces the earlier source.
     */
    private final Map<BandId, PseudoPacketSource> m_sourceByBandId = Collections.synchronizedMap(new HashMap<BandId, PseudoPacketSource>());
    /**
     * Channel cache for getSourceByChannel; a lookup that finds nothing stores null here, so the
     * next call for that channel searches again.
     */
    private final Map<NmxField, PseudoPacketSource> m_sourceByChannel = Collections.synchronizedMap(new HashMap<NmxField, PseudoPacketSource>());
    /**
     * Instrument to proxy; several instruments map to one proxy when they arrive through the same
     * band server.
     */
    private final Map<InstrumentId, PseudoPacketSourceProxy> m_proxyByInstrumentId = Collections.synchronizedMap(new HashMap<InstrumentId, PseudoPacketSourceProxy>());
    /**
     * Band server to proxy, checked before creating a proxy so a band server gets at most one
     * through createNewProxy.
     */
    private final Map<BandServer, PseudoPacketSourceProxy> m_proxyByBandServer = Collections.synchronizedMap(new HashMap<BandServer, PseudoPacketSourceProxy>());
    /**
     * Cache filled by getSourceByPayload, keyed on both instrument and payload.
     */
    private final Map<HashKey, PseudoPacketSource> m_sourceByInstrumentIdAndPayload = Collections.synchronizedMap(new HashMap<HashKey, PseudoPacketSource>());
    private final PacketSourceGatewayFactory m_packetSourceGatewayFactory;
    private final PseudoPacketSourceProxyFactory m_pseudoPacketSourceProxyFactory;

    /**
     * Written inside the synchronized toggles but read without a lock by isReportingEnabled, hence
     * volatile.
     */
    private volatile boolean m_reportingEnabled = false;
    /**
     * The current retry thread; a retry thread keeps working only while this field still points at
     * it.
     */
    private volatile Thread m_failureThread;

    public PacketSourceService(PacketSourceGatewayFactory gatewayFactory,
            PseudoPacketSourceProxyFactory pseudoFactory) {

        // Both factories are required; a null one fails here rather than on the first packet.
        if (gatewayFactory == null) {
            throw new IllegalArgumentException("PacketSourceGatewayFactory must be defined");
        }

        if (pseudoFactory == null) {
            throw new IllegalArgumentException("PseudoPacketSourceProxyFactory must be defined");
        }

        m_packetSourceGatewayFactory = gatewayFactory;
        m_pseudoPacketSourceProxyFactory = pseudoFactory;
    }

    @Override
    public void processPacket(AddressableNPPacket addressablePacket) {

        processExternalPacket(addressablePacket);
    }

    @Override
    public PseudoPacketSource getSourceByChannel(NmxField channel) {

        // A null instrument makes the band lookup use the global metadata instead of one
        // instrument's metadata.
        return getSourceByChannel(null, channel);
    }

    @Override
    public PseudoPacketSource getSourceByChannel(InstrumentId id, NmxField channel) {

        // Lookup order is the channel cache, then the source registered for the channel's band,
        // then the proxy for the instrument. Both fallbacks write their result into the channel
        // cache.
        PseudoPacketSource answer = m_sourceByChannel.get(channel);
        if (answer == null && channel != null) {

            // The band can be null when the metadata or channel is unknown; the synchronized
            // HashMap accepts a null key, so the next get simply finds whatever is stored under
            // null.
            BandId band = getBandIdForChannel(id, channel);

            answer = m_sourceByBandId.get(band);

            if (answer != null) {
                if (Log.isDebug()) {
                    Log.debug(this, 22, MATCHING_CHANNEL + channel + " to band: " + band);
                }
                m_sourceByChannel.put(channel, answer);

            } else {
                // Fallback when no source is registered for the band; with a null id this is a
                // lookup of the null key in the proxy map.
                answer = m_proxyByInstrumentId.get(id);

                if (Log.isDebug()) {
                    Log.debug(this, 22, MATCHING_CHANNEL + channel + " to data source: " + id);
                }

                m_sourceByChannel.put(channel, answer);
            }
        }

        return answer;
    }

    @Override
    public PseudoPacketSource getSourceByPayload(InstrumentId instrumentId, NmxField payload) {

        // Both arguments are required; either being null returns null without touching the cache.
        if (instrumentId != null && payload != null) {
            PseudoPacketSource pseudoPacketSource = m_sourceByInstrumentIdAndPayload.get(new HashKey(
                instrumentId, payload));

            if (pseudoPacketSource != null) {
                return pseudoPacketSource;
            }
            // Cache miss: walk the payload's channels in the global model and take the first
            // channel whose source resolves and whose owning instrument equals the requested one.
            NmxRdfModelReadOnly metaBundle = MetadataFinder.getGlobal().getRdfModel();

            Collection<NmxField> channels = metaBundle.getChannelsInPayload(payload);
            // A payload with no channels returns null and nothing is cached.
            if (channels.isEmpty()) {
                return null;
            }
            for (NmxField channel : channels) {
                // The one-argument lookup resolves bands through global metadata and, as a side
                // effect, fills the channel cache for every channel tried.
                pseudoPacketSource = getSourceByChannel(channel);
                InstrumentId localInstrumentId = metaBundle.getInstrumentIdForResource(channel);
                if (pseudoPacketSource != null && localInstrumentId != null
                        && localInstrumentId.equals(instrumentId)) {
                    m_sourceByInstrumentIdAndPayload.put(new HashKey(instrumentId, payload),
                        pseudoPacketSource);

                    return pseudoPacketSource;
                }
            }
        } else {
            return null;
        }

        // No matching channel gives null without caching, so the search repeats on the next call.
        return null;
    }

    private BandId getBandIdForChannel(InstrumentId id, NmxField channel) {

        // A cached source gives its band directly; for a proxy this is whatever band its last
        // loaded packet had, possibly null.
        PseudoPacketSource source = m_sourceByChannel.get(channel);

        if (source != null) {
            return source.getBandId();
        }

        // Both branches are cast to Metadata below, so the global finder and instrument metadata
        // must both implement it.
        Object o = id == null ? MetadataFinder.getGlobal() : MetadataFinder.getGlobal()
            .getInstrumentMetadata(id);

        if (o == null) {
            return null;
        }

        NmxField band = ((Metadata) o).getBandIdForChannel(channel);

        if (band == null) {
            return null;
        }

        // Converts the band field from the metadata into a BandId.
        return BandId.get(band);
    }

    @Override
    public void internalPacketSourceDiscovered(InternalPacketSource source) {

        // The source registers itself through the registry callbacks, then its band is recorded
        // for isInternalBand.
        if (source != null) {
            source.registerWithPacketSourceRegistry(this);
            m_internalBands.add(source.getBandId());
        }
    }

    @Override
    public void registerPacketSource(PacketSource packetSource) {

        // Set.add returns false for a source already present, so only the first registration logs.
        if (m_allPacketSources.add(packetSource) && Log.isDebug()) {
            Log.debug(this, 1, "Registering packet source " + packetSource.toString());
        }
    }

    protected void unRegisterPacketSource(PacketSource packetSource) {

        m_allPacketSources.remove(packetSource);
        // Removing through values() with a singleton deletes every entry mapped to this source,
        // e.g. all instrument ids sharing one proxy; matching uses equals.
        m_sourceByBandId.values().removeAll(Collections.singleton(packetSource));
        m_sourceByChannel.values().removeAll(Collections.singleton(packetSource));
        m_sourceByInstrumentIdAndPayload.values().removeAll(Collections.singleton(packetSource));
        m_proxyByInstrumentId.values().removeAll(Collections.singleton(packetSource));
        m_proxyByBandServer.values().removeAll(Collections.singleton(packetSource));
    }

    @Override
    public void registerPseudoPacketSource(NmxField channelId, PseudoPacketSource source) {

        // The band comes from global metadata for the channel and may be null.
        registerPseudoPacketSource(getBandIdForChannel(null, channelId), channelId, source);
    }

    @Override
    public void registerPseudoPacketSource(BandId bandId, NmxField channelId,
            PseudoPacketSource source) {

        // Registration cascades: the channel entry, then the band entry, then the set of all
        // sources.
        m_sourceByChannel.put(channelId, source);

        registerPseudoPacketSource(bandId, source);
    }

    @Override
    public void registerPseudoPacketSource(BandId bandId, PseudoPacketSource source) {

        m_sourceByBandId.put(bandId, source);

        registerPacketSource(source);
    }

    public void updatePseudoPacketSource(BandId bandId, PseudoPacketSource originalPacketSource,
            PseudoPacketSource newPacketSource) {

        // The new source is required; the original is then removed from every table, including
        // entries for bands other than bandId.
        if (newPacketSource == null) {
            throw new IllegalArgumentException(
                "The new packetsource could not be null. A band cannot belong to null packetsource.");
        }

        // Unregistering runs first, so if both arguments are the same object it ends up registered
        // only under bandId.
        unRegisterPacketSource(originalPacketSource);
        registerPseudoPacketSource(bandId, newPacketSource);
    }

    @Override
    public void processExternalPacket(AddressableNPPacket packet) {

        // Ignore local packets
        String protocol = packet.getBandServer().getProtocol();
        // Packets whose band server protocol is "local:" leave the registry unchanged.
        if (protocol.equals("local:")) {
            return;
        }

        BandServer bandServer = packet.getBandServer();

        // Find or create a packet source using the factory
        PacketSourceGateway gateway = getGatewayFactory().getPacketSourceGateway(bandServer);

        BandId bandId = packet.getPacket().getBandId();
        // The band's data source is the instrument key for the proxy maps.
        InstrumentId instrumentId = bandId.getDataSource();
        PseudoPacketSourceProxy proxy = getPseudoPacketSourceProxy(instrumentId);
        if (proxy == null) {
            // createNewProxy checks both proxy maps again under its lock, so a concurrent call for
            // the same instrument gets the same proxy.
            proxy = createNewProxy(gateway, instrumentId);

        } else {
            // If the proxy already exists but is defined with a
            // different gateway then update the gateway.
            if (proxy.getPacketSourceGateway() != gateway) {
                proxy.setPacketSourceGateway(gateway);
            }
        }

        // Register the proxy with the band ID of the incoming packet
        registerPseudoPacketSource(bandId, proxy);
    }

    protected PacketSourceGatewayFactory getGatewayFactory() {

        return m_packetSourceGatewayFactory;
    }

    /**
     * Updates the packetsource's reporting on/off using the reporting mode of this service.
     * 
     * @param packetSource -
     *            the packetSource to update.
     */
    protected void syncUpReportingMode(PacketSource packetSource) {

        // Any exception is logged and swallowed, so a proxy still gets stored and registered even
        // if its reporting state could not be set.
        try {
            if (isReportingEnabled()) {
                packetSource.turnOnReporting();
            } else {
                packetSource.turnOffReporting();
            }
        } catch (Exception e) {
            Log.error(this, 1, "Could not sync up reporting for packet source: " + packetSource);
        }
    }

    protected PseudoPacketSourceProxy createNewProxy(PacketSourceGateway gateway,
            InstrumentId instrumentId) {

        // A synchronized map uses itself as its lock, so holding it also blocks every other
        // operation on the instrument map during creation.
        synchronized (m_proxyByInstrumentId) {
            PseudoPacketSourceProxy proxy = getPseudoPacketSourceProxy(instrumentId);

            if (proxy == null) {
                // A proxy already made for this band server, under another instrument, is reused
                // and also mapped to this instrument.
                proxy = getPseudoPacketSourceProxy(gateway.getBandServer());

                if (proxy == null) {
                    // A new proxy goes into both maps, is brought to the current reporting state,
                    // then joins the set of all sources.
                    proxy = m_pseudoPacketSourceProxyFactory.create(gateway, instrumentId);
                    m_proxyByInstrumentId.put(instrumentId, proxy);
                    m_proxyByBandServer.put(gateway.getBandServer(), proxy);
                    syncUpReportingMode(proxy);
                    registerPacketSource(proxy);
                } else {
                    m_proxyByInstrumentId.put(instrumentId, proxy);
                }
            }
            return proxy;
        }
    }

    private PseudoPacketSourceProxy getPseudoPacketSourceProxy(InstrumentId instrumentId) {

        return m_proxyByInstrumentId.get(instrumentId);
    }

    private PseudoPacketSourceProxy getPseudoPacketSourceProxy(BandServer bandServer) {

        return m_proxyByBandServer.get(bandServer);
    }

    public boolean isReportingEnabled() {

        return m_reportingEnabled;
    }

    @Override
    public synchronized void turnOffReporting() {

        // The flag changes before the walk, so a proxy created meanwhile is synced to the new
        // state by createNewProxy.
        m_reportingEnabled = false;

        if (Log.isVerbose()) {
            Log.verbose(this, 1, "Turning OFF reporting for all packet sources");
        }

        // Allocated only on the first failure; when it stays null, processFailures just detaches
        // any old retry thread.
        List<PacketSource> failures = null;

        Iterator<PacketSource> it = getAllPacketSourcesIterator();
        while (it.hasNext()) {
            PacketSource source = it.next();
            try {
                if (Log.isDebug()) {
                    Log.debug(this, 2, "Turning OFF reporting for " + source.toString());
                }
                source.turnOffReporting();
            } catch (ReportingStateChangeException e) {
                if (failures == null) {
                    failures = new ArrayList<PacketSource>();
                }
                Log.warning(this, 5, COULD_NOT_TURN_OFF_REPORTING_MSG + source.toString(), e);
                failures.add(source);
            }
        }

        // true makes the retry thread call turnOffReporting.
        processFailures(failures, true);

        if (Log.isDebug()) {
            Log.debug(this, 3, "Turned off packet reporting");
        }
    }

    private Iterator<PacketSource> getAllPacketSourcesIterator() {

        synchronized (m_allPacketSources) {
            // The copy is taken under the set's lock, as iterating a synchronized set requires;
            // walking the copy lets sources register during the walk without a
            // ConcurrentModificationException.
            return new HashSet<PacketSource>(m_allPacketSources).iterator();
        }
    }

    @Override
    public synchronized void turnOnReporting() {

        // The flag changes before the walk, mirroring turnOffReporting.
        m_reportingEnabled = true;

        if (Log.isVerbose()) {
            Log.verbose(this, 1, "Turning ON reporting for all packet sources");
        }

        List<PacketSource> failures = null;

        Iterator<PacketSource> it = getAllPacketSourcesIterator();
        while (it.hasNext()) {
            PacketSource source = it.next();
            try {
                if (Log.isDebug()) {
                    Log.debug(this, 2, "Turning ON reporting for " + source.toString());
                }
                source.turnOnReporting();
            } catch (ReportingStateChangeException e) {
                if (failures == null) {
                    failures = new ArrayList<PacketSource>();
                }
                Log.warning(this, 5, COULD_NOT_TURN_ON_REPORTING_MSG + source.toString(), e);
                failures.add(source);
            }
        }

        // false makes the retry thread call turnOnReporting.
        processFailures(failures, false);
    }

    private void processFailures(final List<PacketSource> failures, final boolean turnOff) {

        // A thread left from an earlier change ends, so it does not fight the new state.
        stopFailureThread();
        if (failures != null && !failures.isEmpty()) {
            // One thread per call that had failures. It retries until every source succeeds or a
            // later change replaces it, with no limit on attempts, sleeping
            // PROCESS_FAILURE_PERIOD_MILLIS (5000 ms) after an attempt while any remain.
            m_failureThread = new Thread("Failures") {
                @Override
                public void run() {

                    // The list is used only by this thread; the loop ends when it is empty or a
                    // later call has replaced m_failureThread.
                    while (!failures.isEmpty() && m_failureThread == this) {
                        Iterator<PacketSource> it = failures.iterator();
                        // Checking ownership inside the pass lets a replacement stop this thread
                        // before its remaining sources.
                        while (it.hasNext() && m_failureThread == this) {
                            PacketSource source = it.next();
                            try {
                                if (turnOff) {
                                    source.turnOffReporting();
                                } else {
                                    source.turnOnReporting();
                                }
                                // Only succeeded sources leave the list; failed ones stay for the
                                // next pass.
                                it.remove();

                                if (Log.isVerbose()) {
                                    Log.verbose(this, 6, "Success turning reporting "
                                            + (turnOff ? "OFF " : "ON ") + source
                                            + " after earlier failure");
                                }
                            } catch (ReportingStateChangeException e) {
                                // Swallow; the source is retried on the next pass.
                            }

                            // The sleep follows each source attempt, not each pass: three failing
                            // sources make one pass take about 15000 ms.
                            if (!failures.isEmpty()) {
                                try {
                                    Thread.sleep(PROCESS_FAILURE_PERIOD_MILLIS);
                                } catch (InterruptedException e) {
                                    // Not an issue; we just don't sleep as long.
                                }
                            }
                        }
                    }

                    // This uses the service lock held by the toggles, so the field is cleared only
                    // if no toggle has set a newer thread.
                    synchronized (PacketSourceService.this) {
                        if (m_failureThread == this) {
                            stopFailureThread();
                        }
                    }
                }
            };

            // The field is assigned before start, so run's first ownership check sees this thread.
            m_failureThread.start();
        }
    }

    public Collection<BandId> getInternalBands() {

        // Returns the live synchronized set; callers iterating it must hold its lock, as
        // isInternalBand does.
        return m_internalBands;
    }

    @Override
    public boolean isInternalBand(BandId band) {

        // This band is internal if the datasource matches my own
        if (band.getDataSource().equals(MyInstrumentId.get())) {

            // And the band name is in my list of internal bands
            NmxField bandName = band.getBandName();

            // Iterating a synchronized set needs its lock; only band names are compared because
            // the data source was already matched above.
            synchronized (m_internalBands) {
                for (BandId bandId : getInternalBands()) {
                    if (bandId.getBandName().equals(bandName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    protected boolean containsSource(PacketSource source) {

        return m_allPacketSources.contains(source);
    }

    void stopFailureThread() {

        // Only clears the field; a running retry thread notices at its next check and is not
        // interrupted, so one in a sleep finishes it first.
        m_failureThread = null;
    }

    /**
     * This class is to be used as a hash key. HashCode and equals are both defined in order to
     * match the instrumentId and payload attributes.
     */

    private class HashKey {

        private final NmxField m_payload;

        private final InstrumentId m_instrumentId;

        public HashKey(InstrumentId instrumentId, NmxField payload) {

            m_instrumentId = instrumentId;
            m_payload = payload;
        }

        @Override
        public int hashCode() {

            // XOR of both hashes; both fields must be non-null, which getSourceByPayload ensures
            // before building a key.
            return m_instrumentId.hashCode() ^ m_payload.hashCode();
        }

        @Override
        public boolean equals(Object obj) {

            if (obj instanceof HashKey) {
                HashKey key = (HashKey) obj;
                // Keys are equal only when both the instrument and the payload are equal.
                if (key.m_instrumentId.equals(m_instrumentId) && key.m_payload.equals(m_payload)) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }
    }
}
