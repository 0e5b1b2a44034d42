package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.QueueImpl;
import ca.syberia.util.StringHelper;
import ca.syberia.util.Time;

/**
 * Defines a remote packet source.
 * <p>
 * This implementation will cache one packet per payload, so the cache size may be quite big in
 * some cases.
 * 
 * 
 */
public abstract class PseudoPacketSourceProxy extends PacketSourceProxy implements Runnable,
        PseudoPacketSource {

    /**
     * Cached packets older than this, measured from the packet's own timestamp, are refreshed in
     * the background.
     */
    private static final int MAX_PACKET_AGE = 5000; // millisec
    private final ChannelDataCache m_cache;
    private final PacketSourceGateway m_gateway;
    private long m_myMetadataModificationTime;
    private final QueueImpl<NmxField> m_payloadsToGet = new QueueImpl<NmxField>();
    private final Thread m_workerThread;
    private final InstrumentId m_instrumentId;

    // Don't synchronize on these variables!
    // This is volatile because it will occasionally be set by the
    // work queue loop.
    private volatile BandId m_bandId;
    // This is volatile because it is set by multiple threads.
    private volatile NmxField m_currentPayload;

    public PseudoPacketSourceProxy(PacketSourceGateway gateway, InstrumentId instrumentId) {

        this(gateway, new ChannelDataCacheImpl(instrumentId), instrumentId);
    }

    /**
     * Create a proxy object
     * 
     * @param gateway
     *            the gateway to access the remote packet source
     * @param cache
     *            The cache object to use
     * @param instrumentId
     *            The instrument id
     */
    public PseudoPacketSourceProxy(PacketSourceGateway gateway, ChannelDataCache cache,
            InstrumentId instrumentId) {

        super(gateway);

        if (gateway == null) {
            throw new IllegalArgumentException("Gateway must not be null");
        }

        if (cache == null) {
            throw new IllegalArgumentException("Cache must not be null");
        }

        if (instrumentId == null) {
            throw new IllegalArgumentException("Instrument id must not be null");
        }

        m_gateway = gateway;
        m_cache = cache;

        // The worker thread starts inside the constructor and is named after the band server;
        // run() has no exit path.
        m_workerThread = new Thread(this, StringHelper.getThreadName("PSProxy", gateway
            .getBandServer().toString()));

        m_workerThread.start();

        m_instrumentId = instrumentId;
    }

    /**
     * Returns the cached packet for the channel's payload, or null if the channel has no payload
     * or the payload is the config payload.
     */
    @Override
    public NPPacket getPseudoPacket(NmxField channel) throws UnsupportedOperationException {

        // Returns the cached packet at once, possibly stale, or null on first use; any refresh
        // happens on the worker thread.
        if (channel == null) {
            return null;
        }

        NmxField payloadName = getPayload(channel);

        if (payloadName == null) {
            return null;
        } else if (payloadName.equals(PredefinedTokens.PAYLOAD_CONFIG)) {
            return null;
        }

        return getNPPacket(payloadName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NPPacket getCurrentPseudoPacket(NmxField channel) {

        NPPacket answer = null;

        NmxField payloadName = getPayload(channel);

        if (payloadName != null && !payloadName.equals(PredefinedTokens.PAYLOAD_CONFIG)) {

            // Fetched synchronously through the gateway, bypassing the age check; the result also
            // refreshes the cache.
            TimedPacket timedPacket = loadDataPacketFromSource(payloadName);

            if (timedPacket != null) {
                answer = timedPacket.getPacket();
            }
        }

        return answer;
    }

    /**
     * Returns an NPPacket object for specified payload
     * 
     * @param payload
     * 
     * @return An NPPacket object for specified payload (returns null if not found)
     */
    @Override
    public NPPacket getCurrentPseudoPacketByPayload(NmxField payload) {

        if (payload != null) {
            TimedPacket timedPacket = loadDataPacketFromSource(payload);

            if (timedPacket != null) {
                return timedPacket.getPacket();
            }
        }

        return null;
    }

    private NmxField getPayload(NmxField channel) {

        // Metadata is checked first so an outdated channel-to-payload mapping is dropped before
        // the lookup.
        checkMetadataChanged();

        return m_cache.getPayloadForChannel(channel);
    }

    protected NPPacket getNPPacket(NmxField payload) {

        TimedPacket timedPacket = loadPacketForPayload(payload);

        if (timedPacket != null) {
            return timedPacket.getPacket();
        }

        return null;
    }

    private TimedPacket loadPacketForPayload(NmxField payload) {

        TimedPacket cachedPacket = m_cache.getPacketForPayload(payload);

        queueRefreshIfStale(payload, cachedPacket);

        return cachedPacket;
    }

    private void queueRefreshIfStale(NmxField payload, TimedPacket timedPacket) {

        long currentTime = System.currentTimeMillis();
        long timeSinceLastRefresh = timedPacket == null ? 0 : currentTime - timedPacket.getUpdateTime();
        // Refresh when nothing is cached, the packet is older than MAX_PACKET_AGE, or its time is
        // ahead of the local clock. Example: update time 10000 ms, now 16000 ms gives 6000 > 5000,
        // so stale. The age is computed before the tests whenever a packet is cached.
        if (timedPacket == null || packetIsOld(timedPacket, currentTime)
                || timeSinceLastRefresh < 0) {
            if (Log.isDebug()) {
                if (timedPacket != null && timeSinceLastRefresh < 0) {
                    Log.debug(this, 123, "Current time is less than packet update time -- "
                            + "should only happen if Apollo is running on PC");
                }
                Log.debug(this, 9, "Loading Packet: " + payload.getString() + "("
                        + payload.getNumber() + ") "
                        + (timedPacket == null ? -1 : timeSinceLastRefresh) + "ms since last refresh");
            }

            queuePayloadToGet(payload);
        }
    }

    private void queuePayloadToGet(NmxField payload) {

        // Need to grab the value to work with internally in case
        // it changes in the other thread.
        NmxField current = m_currentPayload;

        // A payload the worker is fetching right now is not queued again; putNoDuplicates keeps
        // any payload queued at most once.
        if (current == null || !payload.equals(current)) {
            m_payloadsToGet.putNoDuplicates(payload);
        }
    }

    private boolean packetIsOld(TimedPacket timedPacket, long currentTime) {

        return currentTime - timedPacket.getUpdateTime() > MAX_PACKET_AGE;
    }

    @Override
    public void run() {

        if (Log.isDebug()) {
            Log.debug(this, 12, "Started PseudoPacketSourceProxy for "
                    + m_gateway.getBandServer());
        }

        // InterruptedException and other exceptions are swallowed, so the loop never ends;
        // m_currentPayload is cleared after each item.
        while (true) {
            NmxField payload = null;
            try {
                payload = m_payloadsToGet.get();
                if (payload != null) {
                    m_currentPayload = payload;
                    loadDataPacketFromSource(payload);
                }
            } catch (InterruptedException ex) {
                // No action; continue with the next payload
            } catch (Exception e) {
                Log.error(this, 1, "Could not get packet for payload. Skipping " + payload, e);
            } finally {
                m_currentPayload = null;
            }
        }
    }

    private TimedPacket loadDataPacketFromSource(NmxField payload) {

        NPPacket packet = m_gateway.getPacket(getInstrumentId(), payload);

        if (packet != null) {
            // The band follows the last loaded packet, so it can switch between bands of the same
            // instrument.
            m_bandId = packet.getBandId();

            // Update time is the packet's timestamp converted from nanoseconds, not its arrival
            // time, so a packet carrying old data is already stale when cached.
            TimedPacket timedPacket = new TimedPacket(packet, Time.nanosToMillis(packet.getTime()));

            // Store the same time packet under all payloads in the cache.
            // This way if we do get a packet with more payloads in it, we
            // won't need to re-request.
            for (NmxField payloadName : timedPacket.getPacket().getPayloadNames()) {
                m_cache.setPacketForPayload(payloadName, timedPacket);
            }

            return timedPacket;
        }

        return null;
    }

    /**
     * Keep the cache in sync with the current instrument metadata.
     */
    private void checkMetadataChanged() {

        InstrumentMetadata instrumentMetadata = MetadataFinder.getGlobal().getInstrumentMetadata(
            getInstrumentId());

        if (instrumentMetadata == null) {
            return;
        }

        long currentMetaModificationTime = instrumentMetadata.getModificationTime();

        // Any change in modification time, not only an increase, empties the cache. The field
        // starts at 0, so the first metadata seen clears it unless its time is 0. Without metadata
        // the cache is kept.
        if (m_myMetadataModificationTime != currentMetaModificationTime) {
            m_cache.clear();
            m_myMetadataModificationTime = currentMetaModificationTime;
        }
    }

    @Override
    public String toString() {

        return "PacketSourceProxy for " + m_gateway.getBandServer();
    }

    /**
     * Returns the Instrument Id for this data source
     * 
     * @return Instrument ID
     */
    private InstrumentId getInstrumentId() {

        return m_instrumentId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BandId getBandId() {

        // Don't synchronize on this!
        // It's volatile.

        // It changes whenever a packet from a different band
        // of the same source is loaded.

        return m_bandId;
    }
}
