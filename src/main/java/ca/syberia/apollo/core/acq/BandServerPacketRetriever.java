package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.acq.store.StorePacketRetriever;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements retransmission requests for a band server data source.
 */
public class BandServerPacketRetriever implements PacketRetriever {

    private final BandServerGateway m_bandServerGateway;


    /**
     * One store retriever shared by every instance of this class.
     */
    private static final StorePacketRetriever STORE_PACKET_RETRIEVER = new StorePacketRetriever(null);


    public BandServerPacketRetriever(BandServerGateway bandServerGateway) {
        if (bandServerGateway.isInternal()) {
            throw new IllegalArgumentException("An internal BandServerGateway cannot be used with a BandServerPacketRetriever");
        }
        m_bandServerGateway = bandServerGateway;
    }


    /**
     *
     * @param request time and sequence number range for packets
     * @param packetHandler handler for retransmitted packets
     * @return successResponse (202) if packets for the supplied time range may exist on the band server,
     *         gap (410) if no packets exist.
     * @throws IOException in response to errors when communicating with Store or band server
     * @throws InternalServerException in response to Store errors
     */
    @Override
    public int handleRetransmitRequest(DataRequest request,NpPacketHandler packetHandler, ProgressMonitor monitor)
                throws IOException, InternalServerException {

        // Store readiness is read once per request. A StoreException below marks it not ready for
        // the rest of this call.
        boolean isStoreOk = StoreReady.is();

        List<GapRange> gapsOutsideStore = new ArrayList<>(2);

        // Becomes the part of the request still to be read from the store, or null when none of it
        // lies in the store.
        DataRequest requestOrNull = request;

        // save value for comparison when checking for store wrap
        int gapFillingStartTimeAdvancementId = GapFillingStartTimeTracker.getNumberOfDirectGapFillingStartTimeAdvances(request.getBandId());

        try {

            if (isStoreOk) {
                Store store = StoreRegistryFinder.get().getDefaultStore();
                // An undefined time means a request by sequence number only. If the store lacks
                // the band, the whole sequence range goes to the band server as one gap spanning 0
                // to Long.MAX_VALUE. Otherwise the request goes to the store unchanged.
                if (request.getTime().isUndefined()) {
                    if (!store.hasBand(request.getBandId())) {
                        GapRange gap = new GapRangeImpl(
                            0L,
                            Long.MAX_VALUE,
                            request.getFirstSeqNo(),
                            request.getLastSeqNo());
                        gapsOutsideStore.add(gap);
                        requestOrNull = null;
                    }
                }
                else if (request.getStartTime() == -1L) {
                    requestOrNull = createGapsForBandServerAndReturnRequestForStore(
                        request,
                        store,
                        gapsOutsideStore);
                }
                else {
                    // Otherwise the request is split against the store's overall time span for the
                    // band.
                    TimeRange timeRangeOfStore = store.getOverallAvailableTime(request.getBandId());
                    requestOrNull = createGapsForBandServerAndReturnRequestForStore(
                        request,
                        timeRangeOfStore,
                        gapsOutsideStore);
                }
            }
        }
        catch (StoreException e) {
            // requestOrNull is only reassigned after the store calls return, so on this path it is
            // still the original request. Any gaps already collected are dropped.
            isStoreOk = false;
        }

        if (isStoreOk) {
            return handleRetransmitRequestWhenStoreOk(
                requestOrNull,
                packetHandler,
                request.getBandId(),
                gapsOutsideStore,
                gapFillingStartTimeAdvancementId,
                monitor);
        }
        else {
            return handleRetransmitRequestWhenStoreNotOk(requestOrNull, monitor);
        }
    }


    /**
     * Adds a gap to the list of gaps if the start time
     * or end time of the supplied request are outside the start time and end time of the supplied time range's.
     * If the request is entirely outside returns null otherwise returns the request,
     * which is totally or partially inside the time range.
     */
    private DataRequest createGapsForBandServerAndReturnRequestForStore(
            DataRequest request,
            TimeRange timeRangeInStore,
            List<GapRange> gaps) {

        // Handle the case where the requested time is before the time range of store
        if (request.getStartTime() < timeRangeInStore.getStart()) {
            // Example: request [100, 500) and store [200, 300] with an inclusive end. This adds
            // gap [100, 200). The end check below turns the store end into 301 and adds [301,
            // 500). The request itself is returned whole, not trimmed.
            GapRange gap = new GapRangeImpl(
                request.getStartTime(),
                Math.min(request.getEndTime(), timeRangeInStore.getStart()),
                request.getFirstSeqNo(),
                request.getLastSeqNo());
            gaps.add(gap);
            // Request end times are exclusive, so ending exactly at the store start means no
            // overlap.
            if (request.getEndTime() <= timeRangeInStore.getStart()) {
                // The request is entirely outside the store
                return null;
            }
        }

        long endOfTimeRangeInStore = timeRangeInStore.getEnd();
        // Long.MAX_VALUE is left as is so the +1 cannot overflow into a negative time.
        if (timeRangeInStore.isEndInclusive() && endOfTimeRangeInStore < Long.MAX_VALUE) {
            endOfTimeRangeInStore += 1L; // convert to end exclusive
        }

        // Handle the case where the requested range is after the time range of store
        if (request.getEndTime() > endOfTimeRangeInStore) {
            GapRange gap = new GapRangeImpl(
                Math.max(request.getStartTime(), endOfTimeRangeInStore),
                request.getEndTime(),
                request.getFirstSeqNo(),
                request.getLastSeqNo());
            gaps.add(gap);
            if (request.getStartTime() >= endOfTimeRangeInStore) {
                // The request is entirely outside the store
                return null;
            }
        }

        // The request is totally or partially within the time range of the store
        return request;
    }


    /**
     * Finds the part (if any) of the requested time range that is not in the store.
     * If the request is for a time range totally outside the store,
     * creates a band server gap that includes the sequence number range in the request.
     * If the request includes part of a time range in store,
     * finds the previous sequence reset time, if any,
     * and creates the band server gap(s) based on the time ranges outside store
     * and the sequence number range in the store.
     * Returns the revised request to an actual time range in the store,
     * or null if the request is still totally outside the store.
     * @param request the request's time range must be defined and start with -1
     * @param gaps will have gaps added to it
     * @return a new request that doesn't include any part of the request outside the store, or null
     */
    private DataRequest createGapsForBandServerAndReturnRequestForStore(
            DataRequest request,
            Store store,
            List<GapRange> gaps)  {

        // Only the open-start form is handled here; the other overload handles defined start
        // times.
        if (request.getTime().isUndefined() || request.getStartTime() != -1L) {
            throw new IllegalStateException("Time range must be defined and must start with -1");
        }

        // The finder sees the band's packet ranges newest first. It stops at the range holding the
        // first requested sequence number, or at a sequence reset.
        SequenceNumberResetFinder finder = SequenceNumberResetFinder.create(
            store,
            request.getBandId(),
            request.getFirstSeqNo(),
            request.getEndTime());

        if (finder.isPacketRangeListEmpty() || finder.isRequestEndTimeBeforeStartOfPacketRangeList()) {
            // Nothing of the request is in the store, add the whole request to the band server's gap list
            GapRange gap = new GapRangeImpl(
                request.getStartTime(),
                request.getEndTime(),
                request.getFirstSeqNo(),
                request.getLastSeqNo());
            gaps.add(gap);
            return null;
        }
        else {
            // part of the requested time range overlaps part of the time range of store

            if (!finder.isFirstSeqNoOfRequestAfterStartOfPacketRangeList()) {
                // Part of the requested time range uses the first sequence number of the request, prior to the overlap.
                // Create a second part to the band server gap list.
                if (finder.getFirstSeqNoInRange() > request.getLastSeqNo()) {
                    GapRange gap = new GapRangeImpl(
                        request.getStartTime(),
                        request.getEndTime(),
                        request.getFirstSeqNo(),
                        request.getLastSeqNo());
                    gaps.add(gap);
                    return null;
                }

                // Example: the request starts at sequence 10 and the store part at 50. The band
                // server gets 10 to 49, from the request start up to the start of the store part.
                GapRange gap = new GapRangeImpl(
                    request.getStartTime(),
                    finder.getStartTimeOfRange(),
                    request.getFirstSeqNo(),
                    finder.getFirstSeqNoInRange() - 1);
                gaps.add(gap);
            }

            // getEndTimeOfPacketRangeList is the end of the newest range viewed.
            if (request.getEndTime() > finder.getEndTimeOfPacketRangeList()) {
                // Part of the requested time range is after the end of the time range of store.
                // Create a third part to the band server gap list.
                GapRange gap = new GapRangeImpl(
                    finder.getEndTimeOfPacketRangeList(),
                    request.getEndTime(),
                    request.getFirstSeqNo(),
                    request.getLastSeqNo());
                gaps.add(gap);
            }

            // return a request for the store time range
            return new DataRequest(
                request.getBandId(),
                new InclusiveExclusiveTimeRange(finder.getStartTimeOfRange(), request.getEndTime()),
                new SequenceRange(request.getFirstSeqNo(), request.getLastSeqNo()));
        }
    }


    /**
     * Views the packet ranges of a band backward, looking for the range holding the first
     * sequence number of interest or for a reset of the sequence numbers.
     */
    private static class SequenceNumberResetFinder  implements PacketRangeList.RangeViewer {

        private final int m_firstSeqNoOfInterest;
        private final long m_endTimeOfInterest;

        private boolean m_hasARangeBeenViewed = false;
        /**
         * Set from the first range viewed, which is the newest because ranges arrive in backward
         * order.
         */
        private long m_overallEndTime;

        /**
         * -1 marks a value not yet set, so real times and sequence numbers are taken to be other
         * than -1.
         */
        private long m_startTimeOfNextRange = -1L;
        private long m_timeBeforeResetOrFirstSeqNoOfInterest = -1L;

        private int m_firstSeqNoInNextRange = -1;
        private int m_seqNoBeforeResetOrFirstSeqNoOfInterest = -1;

        private boolean m_wasSequenceNumberOrSequenceResetFound = false;

        /**
         * The whole backward walk runs before returning, so the getters can be read right away.
         */
        static SequenceNumberResetFinder create(Store store, BandId bandId, int firstSeqNo, long endTime) {

            SequenceNumberResetFinder finder = new SequenceNumberResetFinder(firstSeqNo, endTime);
            store.viewPacketRangesBackward(bandId, finder);
            return finder;
        }

        private SequenceNumberResetFinder(int firstSeqNoOfRequest, long requestEndTime) {
            m_firstSeqNoOfInterest = firstSeqNoOfRequest;
            m_endTimeOfInterest = requestEndTime;
        }

        boolean isPacketRangeListEmpty() {
            return !m_hasARangeBeenViewed;
        }

        boolean isRequestEndTimeBeforeStartOfPacketRangeList() {
            // True when neither the sequence number nor a reset was found and no range started
            // before the requested end time.
            return !m_wasSequenceNumberOrSequenceResetFound && m_startTimeOfNextRange == -1L;
        }

        long getEndTimeOfPacketRangeList() {
            return m_overallEndTime;
        }

        boolean isFirstSeqNoOfRequestAfterStartOfPacketRangeList() {
            return m_wasSequenceNumberOrSequenceResetFound;
        }

        int getFirstSeqNoInRange() {
            // Prefers the range found by sequence number or reset. Otherwise it gives the oldest
            // range walked that starts before the end time.
            return m_seqNoBeforeResetOrFirstSeqNoOfInterest == -1 ?
                m_firstSeqNoInNextRange :
                m_seqNoBeforeResetOrFirstSeqNoOfInterest;
        }

        long getStartTimeOfRange() {
            return m_timeBeforeResetOrFirstSeqNoOfInterest == -1L ?
                m_startTimeOfNextRange :
                m_timeBeforeResetOrFirstSeqNoOfInterest;
        }

        // implements PacketRangeList.RangeViewer

        public boolean viewRange(
                long startTimeOfCurrentRange,
                long endTimeOfCurrentRange,
                int firstSeqNoInCurrentRange,
                int lastSeqNoInCurrentRange,
                boolean isInstantaneous) {

            if (!m_hasARangeBeenViewed) {
                m_hasARangeBeenViewed = true;
                m_overallEndTime = endTimeOfCurrentRange;
            }

            // Ranges starting at or after the requested end time are passed over but still count
            // as viewed.
            if (startTimeOfCurrentRange < m_endTimeOfInterest) {
                // start is in interval

                // Check if the first seq. no. of the range of interest is at or after the start seq. no. of this range.
                if (firstSeqNoInCurrentRange <= m_firstSeqNoOfInterest) {
                    // The start of the requested range is within this range of sequence numbers.
                    m_wasSequenceNumberOrSequenceResetFound = true;
                    // Ranges are taken to hold rising sequence numbers, so a first number at or
                    // below the requested one means this range holds it.
                    m_timeBeforeResetOrFirstSeqNoOfInterest = startTimeOfCurrentRange;
                    m_seqNoBeforeResetOrFirstSeqNoOfInterest = firstSeqNoInCurrentRange;
                    return true; // stop viewing ranges
                }

                // Walking backward, an older range whose last number reaches the newer range's
                // first number means the numbers restarted. Example: older range 900 to 1000,
                // newer range from 5; 1000 >= 5 is a reset. The store part then begins at the
                // newer range.
                if (m_firstSeqNoInNextRange != -1 && lastSeqNoInCurrentRange >= m_firstSeqNoInNextRange) {
                    // The sequence numbers in this time range overlap the numbers in the next time range,
                    // a reset.
                    m_wasSequenceNumberOrSequenceResetFound = true;
                    m_timeBeforeResetOrFirstSeqNoOfInterest = m_startTimeOfNextRange;
                    m_seqNoBeforeResetOrFirstSeqNoOfInterest = m_firstSeqNoInNextRange;
                    return true; // stop viewing ranges
                }
                else {
                    // Keep this range as the oldest candidate so far and compare it with the next,
                    // older one.
                    m_startTimeOfNextRange = startTimeOfCurrentRange;
                    m_firstSeqNoInNextRange = firstSeqNoInCurrentRange;
                }
            }

            return false; // continue viewing ranges
        }
    }


    /**
     * Asks the band server for every gap and the store for the remaining request, then merges the
     * two status codes.
     */
    private int handleRetransmitRequestWhenStoreOk(
            DataRequest request,
            NpPacketHandler packetHandler,
            BandId bandId,
            List<GapRange> gaps,
            int gapFillingStartTimeAdvancementId,
            ProgressMonitor monitor)
            throws IOException, InternalServerException {

        if (Log.isDebug()) {
            Log.debug(this, 1,
                "handleRetransmitRequestWhenStoreOk for " +
                (request == null ? "null request" : request.toString()) +
                (gaps == null ? "" : " and " + gaps));
        }

        // 410 stands for no packets and is kept when there is nothing to ask for.
        int responseFromGaps = 410;

        if (gaps != null) {
            responseFromGaps = loopOverGaps(bandId, gaps, new ProgressMonitor(monitor, 10f, false));
        }

        int responseFromPacketsInStore = 410;

        if (request != null) {
            responseFromPacketsInStore = STORE_PACKET_RETRIEVER.handleRetransmitRequest(request, packetHandler, monitor);

            // A 410 from the store becomes 202 if the gap filling start time advanced since the
            // request began, since the store may have wrapped and dropped those packets.
            if (responseFromPacketsInStore == 410) {
                responseFromPacketsInStore = adjustResponseIfStoreMayHaveWrapped(request, gapFillingStartTimeAdvancementId);
            }
        }

        return chooseSuccessCodeOrLessSevereError(responseFromGaps, responseFromPacketsInStore);
    }


    /**
     * Called when a request for the Store's time range returns 410,
     * normally the response would be success if the Store had packets,
     * but the Store may have wrapped.
     * @param request the original or revised request to the Store's time range
     * @param gapFillingStartTimeAdvancementId the number of times the Store may have wrapped at
     *     the starting time of the request
     * @return a 202 if the number of times the Store may have wrapped at
     *     this method's call is different from the one passed into this method
     */
    private int adjustResponseIfStoreMayHaveWrapped(DataRequest request, int gapFillingStartTimeAdvancementId) {
        if (gapFillingStartTimeAdvancementId
                == GapFillingStartTimeTracker.getNumberOfDirectGapFillingStartTimeAdvances(request.getBandId())) {
            return 410;
        }
        return 202;
    }


    private int loopOverGaps(BandId bandId, List<GapRange> gaps, ProgressMonitor monitor)
                throws IOException, InternalServerException {

        int responseFromGaps = 410;

        for (GapRange gap : gaps) {
            // Gaps expecting no packets are not sent, so if every gap is empty the result stays
            // 410.
            if (gap.getExpectedNumPackets() > 0) {
                final int httpStatusCode = handleGapFromRetransmitRequest(bandId, gap, monitor);
                responseFromGaps = chooseSuccessCodeOrLessSevereError(
                    responseFromGaps, httpStatusCode);
            }
        }

        return responseFromGaps;
    }


    private int handleGapFromRetransmitRequest(BandId bandId, GapRange gap, ProgressMonitor monitor)
                throws IOException, InternalServerException {

        DataRequest dataReq = new DataRequest(
            bandId,
            gap);
        DataResponse response = m_bandServerGateway.requestPackets(dataReq, monitor);
        // A missing response counts as success.
        if (response == null) {
            return 202;
        }
        return response.getResponseCode();
    }


    /**
     * Used when the store is not ready or failed; the whole request goes to the band server.
     */
    private int handleRetransmitRequestWhenStoreNotOk(DataRequest request, ProgressMonitor monitor)
            throws IOException, InternalServerException {

        if (Log.isDebug()) {
            Log.debug(this, 2,
                "handleRetransmitRequestWhenStoreNotOk for " + request);
        }

        // Only a request with a defined time can be answered without the band server.
        if (!request.getTime().isUndefined()) {

            long oldestPacketTime = m_bandServerGateway.getOldestPacketTime();

            // Nothing ending at or before the band server's oldest packet can be retrieved from
            // it.
            if (request.getEndTime() <= oldestPacketTime) {

                // only need to make a fake response
                return 202;
            }
        }

        // Request packets from band server.
        m_bandServerGateway.requestPackets(request, monitor);
        // The band server's response code is not used; this path always reports 202.
        return 202;
    }


    /**
     * Equal codes pass through and a non-error beats an error. Two different non-errors give 202,
     * and two errors go to chooseLessSevereErrorCode.
     */
    public static int chooseSuccessCodeOrLessSevereError(int statusCode1, int statusCode2) {

        if (statusCode1 == statusCode2) {
            return statusCode1;
        }

        // First check for an error or no error
        if (DataResponse.isError(statusCode1)) {
            if (DataResponse.isError(statusCode2)) {
                return chooseLessSevereErrorCode(statusCode1, statusCode2);
            }
            return statusCode2;
        }
        else if (DataResponse.isError(statusCode2)) {
            return statusCode1;
        }

        // If not an error and the codes differ, the success codes are 202 or 410
        return 202;
    }


    /**
     * @param statusCode1 must be an error as defined by DataResponse.isError()
     * @param statusCode2 must also be an error
     * @return the less severe of the two error codes, 410 and 504 counting as the most severe
     */
    private static int chooseLessSevereErrorCode(int statusCode1, int statusCode2) {

        // 410 ranks most severe, then 504; between two other errors the first wins. Example: (410,
        // 504) gives 504, (504, 500) gives 500, (500, 503) gives 500.
        if (statusCode1 == 410) {
            return statusCode2;
        }
        if (statusCode2 == 410) {
            return statusCode1;
        }

        if (statusCode1 == 504) {
            return statusCode2;
        }
        if (statusCode2 == 504) {
            return statusCode1;
        }

        return statusCode1;
    }

}
