/*
 * Works out the time, in nanoseconds, from which gap filling starts for a band. It first reads a
 * per-band value from the RDF in the most recent SOH packet-streams packet in the store, which
 * CacheForGapFillingSoh loads once; instances built with the no-argument constructor share one
 * static cache, so the store search is not repeated for each band. If that value is missing or
 * rejected, it falls back to the oldest live packet time in the store, or to the current time when
 * there is none. It returns 0 when the store is not ready or the lookup fails.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.packetstreams.GapFillingStartTimeChannelServer;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.List;

public class InitGapFillingStartTimeFromStore implements GapFillingStartTimeInitStrategy {

    /**
     * Returned only by getStartTimeFromSoh; accepted values are never below the range check there,
     * so this sentinel cannot be mistaken for a real time.
     */
    private static final long ERROR_OCCURRED_CANNOT_INIT_START_TIME = -1;

    static final int NUM_PACKETS_WHEN_SEARCHING_STORE_BEFORE_KICKING_PROGRESS_MONITOR = 100;

    private static final CacheForGapFillingSoh SOH_CACHE = new CacheForGapFillingSoh();
    private final CacheForGapFillingSoh m_sohCache;

    public InitGapFillingStartTimeFromStore() {
        this(SOH_CACHE);
    }

    public InitGapFillingStartTimeFromStore(CacheForGapFillingSoh sohCache) {
        m_sohCache = sohCache;
    }

    public CacheForGapFillingSoh getSohCache() {
        return m_sohCache;
    }

    /**
     * Clears whichever cache this instance uses, which is the shared static one for instances
     * built with the no-argument constructor; the next call then searches the store again.
     */
    void clearSohCache() {
        m_sohCache.clear();
    }

    @Override
    public long getInitialGapFillingStartTime(BandId bandId, ProgressMonitor monitor) {
        if (Log.isDebug())
            Log.debug(this, 1, "Getting initial gap filling start time for " + bandId);

        if (!StoreReady.is()) {
            if (Log.isDebug())
                Log.debug(this, 2, "Store not ready when trying to get initial gap filling start time for "+bandId);
            // 0 here means that no start time is known yet; the cache is left untouched, so a
            // later call can still initialise it.
            return 0;
        }

        int initResult = getSohCache().init(monitor);

        // NOT_READY leaves the cache uninitialised, so the next call tries again.
        if (initResult == CacheForGapFillingSoh.INIT_RESULT_NOT_READY) {
            if (Log.isDebug())
                Log.debug(this, 3, "Unknown gap filling start time for " + bandId);
            return 0;
        }

        // An ERROR result, or a SUCCESSFUL one whose value is missing or rejected, falls through
        // to the store fallback below.
        if (initResult == CacheForGapFillingSoh.INIT_RESULT_SUCCESSFUL) {
            final long startTime = getStartTimeFromSoh(bandId);
            if (startTime != ERROR_OCCURRED_CANNOT_INIT_START_TIME) {
                if (Log.isDebug())
                    Log.debug(this, 4, "Initial gap filling start time for " + bandId + " is " +
                        DateFormats.getISO8601WithMillis().formatNanos(startTime));
                return startTime;
            }
        }

        // Fall back: oldest live packet time in the Store
        if (Log.isDebug())
            Log.debug(this, 5, "Getting oldest live packet from Store for "+bandId);
        return getOldestLivePacketTimeFromStore(bandId, monitor);
    }

    private long getStartTimeFromSoh(BandId bandId) {
        // The resource name comes from GapFillingStartTimeChannelServer for the band, prefixed
        // with this instrument's id.
        final NmxField gapFillingStartTimeResource = NmxFieldFactory.makePrefixedField(MyInstrumentId.get(),
                    getGapFillingStartTimeResource(bandId));

        // Only reached after init returned SUCCESSFUL; otherwise the cache throws
        // IllegalStateException.
        final NmxField gapFillingStartTimeValue = getSohCache().getPacketStreamRdfFromSohPacket()
              .getValue(gapFillingStartTimeResource);
        if (gapFillingStartTimeValue == null) {
            if (Log.isDebug()) {
                Log.debug(this, 23, "No value found for "+gapFillingStartTimeResource);
            }
            return ERROR_OCCURRED_CANNOT_INIT_START_TIME;
        }
        else {
            if (Log.isDebug()) {
                Log.debug(this, 24, "Value of "+gapFillingStartTimeResource+" is "+gapFillingStartTimeValue);
            }
            if (!gapFillingStartTimeValue.isTime()) {
                if (Log.isDebug()) {
                    Log.debug(this, 25, "getStartTimeFromSoh for band " + bandId + ": object is not a time");
                }
                return ERROR_OCCURRED_CANNOT_INIT_START_TIME;
            } else {
                final long gapFillingStartTime = ((NmxTime) gapFillingStartTimeValue).getNanoseconds();
                // Times below this fixed lower bound are rejected, like null and non-time values,
                // so the caller falls back to the store.
                if (gapFillingStartTime < 1097539200000000000L) {
                    if (Log.isDebug()) {
                        Log.debug(this, 26, "getStartTimeFromSoh for band " + bandId + ": object value of " +
                            gapFillingStartTime + " is out of range");
                    }
                    return ERROR_OCCURRED_CANNOT_INIT_START_TIME;
                }
                else
                    return gapFillingStartTime;
            }
        }
    }

    private NmxField getGapFillingStartTimeResource(BandId bandId) {
        return GapFillingStartTimeChannelServer.getGapFillingStartTimeChannelName(bandId);
    }

    private long getOldestLivePacketTimeFromStore(BandId bandId, ProgressMonitor monitor) {
        try {
            final Store store = DefaultStoreFinder.get();
            final long oldestLivePacketTime = store.getOldestLivePacketTime(monitor, bandId);

            // The store reports 0 when the band has no live packets; the current time is then
            // used, so gap filling starts from now.
            if(oldestLivePacketTime == 0) {
                if (Log.isDebug()) {
                    Log.debug(this, 40, "Found no live packets in " + bandId + ".  Using Current Time.");
                }
                return Time.nowNanos();
            }
            else {
                if (Log.isDebug()) {
                    final String formattedTime = DateFormats.getISO8601WithMillis().formatNanos(oldestLivePacketTime);
                    Log.debug(this, 41, "Oldest live packet time for " + bandId + " is " + formattedTime);
                }
                return oldestLivePacketTime;
            }
        }
        catch (StoreException e) {
            Log.warning(this, 42, "Could not get oldest live packet time from Store", e);
        }
        // A StoreException gives 0, the same value returned when the store is not ready.
        return 0;
    }

    // ----------------------------------------------------------------------------------//
    // Cache for Gap Filling SOH
    // ----------------------------------------------------------------------------------//

    public static class CacheForGapFillingSoh {

        /**
         * init returns one of these three codes; only SUCCESSFUL permits
         * getPacketStreamRdfFromSohPacket.
         */
        static final int INIT_RESULT_SUCCESSFUL = 0;
        static final int INIT_RESULT_ERROR = 1;
        static final int INIT_RESULT_NOT_READY = 2;

        private static final int MAX_NUM_PACKETS_TO_SEARCH = 0;

        /**
         * Once true, init returns a fixed result without searching again until clear() resets it:
         * SUCCESSFUL if the RDF was found, ERROR if not.
         */
        private boolean m_initialized = false;
        private RdfModelReadOnly m_packetStreamRdfFromSohPacket;

        void clear() {
            m_initialized = false;
            m_packetStreamRdfFromSohPacket = null;
        }

        /**
         * Synchronized so that concurrent callers for different bands run at most one store search
         * at a time.
         */
        synchronized int init(ProgressMonitor monitor) {
            if (m_initialized) {
                if (m_packetStreamRdfFromSohPacket != null)
                    return INIT_RESULT_SUCCESSFUL;
                else
                    return INIT_RESULT_ERROR;
            }

            Exception caughtException = null;
            int initResult = INIT_RESULT_NOT_READY;
            try {
                initResult = initCache(monitor);
                // NOT_READY leaves the cache uninitialised, so a later call retries once the store
                // is ready.
                if (initResult != INIT_RESULT_NOT_READY) {
                    m_initialized = true;   // cannot initialize unless Store is ready
                }
            }
            catch (StoreException e) {
                caughtException = e;
            }
            catch (IOException e) {
                caughtException = e;
            }
            catch (Exception e) {
                caughtException = e;
                initResult = INIT_RESULT_ERROR;
                m_initialized = true;
            }

            if (caughtException != null)
                Log.warning(this, 101, "Error trying to read gap-filling start times from Store", caughtException);

            return initResult;
        }

        RdfModelReadOnly getPacketStreamRdfFromSohPacket() {
            checkThatInitializationWasSuccessful();
            return m_packetStreamRdfFromSohPacket;
        }

        private void checkThatInitializationWasSuccessful() {
            if (!m_initialized || m_packetStreamRdfFromSohPacket == null)
                throw new IllegalStateException();  // abuse of this class
        }

        // called from the synchronized init, which handles its exceptions
        private int initCache(ProgressMonitor monitor) throws StoreException, IOException {
            final Store store = DefaultStoreFinder.get();
            if (!store.isReady())
                return INIT_RESULT_NOT_READY;

            if (m_packetStreamRdfFromSohPacket == null) {
                // The matcher both selects the packet and keeps the RDF found in it, which is read
                // back once the search ends.
                final GapFillingSohPacketMatcher matcher = new GapFillingSohPacketMatcher(monitor);
                // Asks the store for the most recent packet in this instrument's SOH
                // packet-streams band that the matcher accepts.
                final NPPacket sohPacket = store.getMostRecentMatchingPacket(
                        BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_PACKETSTREAMS),
                        matcher, MAX_NUM_PACKETS_TO_SEARCH);
                if (sohPacket != null) {
                    // A returned packet with a null matcher RDF yields ERROR; this happens when
                    // the search stopped on an older packet accepted by
                    // packetWasCreatedBeforeGapFillingWasInSoh.
                    m_packetStreamRdfFromSohPacket = matcher.getRdf();
                    if (m_packetStreamRdfFromSohPacket != null)
                        return INIT_RESULT_SUCCESSFUL;
                }
            }

            return INIT_RESULT_ERROR;
        }

        // ----------------------------------------------------------------------------------//
        // GapFillingSohPacketMatcher
        // ----------------------------------------------------------------------------------//

        private static class GapFillingSohPacketMatcher implements NpPacketMatcher {

            private final ProgressMonitor m_monitor;
            private RdfModelReadOnly m_rdf;
            private int m_packetCount = 0;

            GapFillingSohPacketMatcher(ProgressMonitor monitor) {
                m_monitor = monitor;
            }

            RdfModelReadOnly getRdf() {
                return m_rdf;
            }

            /**
             * Accepts a packet that holds a non-empty SOH packet-stream RDF payload and keeps that
             * RDF; otherwise it counts the packet and returns true only when the packet looks
             * older than gap-filling start times in SOH, which ends the search with no RDF.
             */
            @Override
            public boolean matches(NPPacket packet) {
                final List<Payload> payloads = packet.getPayloadsByName(PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM);
                if (payloads != null && !payloads.isEmpty()) {
                    for (final Payload p : payloads) {
                        final RDFPayload payload = (RDFPayload) p;
                        final RdfModelReadOnly rdf = payload.getRdfModel();
                        if (rdf != null && !rdf.isEmpty()) {
                            m_rdf = rdf;
                            if (m_monitor != null)
                                m_monitor.setDone(this);
                            return true;
                        }
                    }
                }

                m_packetCount++;

                // The step is a tenth of what remains, in integer arithmetic: at 40% done it adds
                // (100-40)/10 = 6, and from 91% on it adds 0, so these steps alone never take the
                // monitor past 100.
                if (m_monitor != null && m_packetCount % NUM_PACKETS_WHEN_SEARCHING_STORE_BEFORE_KICKING_PROGRESS_MONITOR == 0)
                    m_monitor.incrementPercentDone(this, (100-m_monitor.getPercentDone())/10, false);

                // Cleared so that a true result from the check below leaves getRdf returning null.
                m_rdf = null;
                return packetWasCreatedBeforeGapFillingWasInSoh(packet);
            }

            /**
             * Returns false, meaning keep searching, only when a non-empty system payload RDF
             * holds the controller Apollo version field, whatever its value; a packet with no
             * system payload, or none carrying that field, returns true.
             */
            private boolean packetWasCreatedBeforeGapFillingWasInSoh(NPPacket packet) {
                // first find a system configuration packet
                List<Payload> payloadList = packet.getPayloadsByName(PredefinedTokens.PAYLOAD_SYSTEM);
                if (payloadList == null || payloadList.isEmpty())
                    return true;

                for (final Payload p : payloadList) {
                    RDFPayload payload = (RDFPayload) p;
                    RdfModelReadOnly rdf = payload.getRdfModel();
                    if (rdf == null || rdf.isEmpty())
                        continue;

                    // is this packet a new enough version of the Apollo software that gap filling was in the SOH packet stream?
                    NmxField object = rdf.getValue(NmxFieldFactory.makePrefixedField(MyInstrumentId.get(),
                            PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_VERSION));
                    if (object != null)
                        return false;
                }

                return true;    // no Apollo version found, stop searching
            }
        }
    }
}
