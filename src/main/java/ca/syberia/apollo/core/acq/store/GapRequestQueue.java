/*
 * Keeps a list of pending gap requests and, on each fillAllGaps pass, sends one data request per
 * queued gap through DataAcquisitionFinder, then rebuilds the list. The pass swaps in a fresh list
 * under the object lock so that addGap can keep adding while requests are in flight, and merges
 * the surviving gaps back afterwards. fillGap decides whether each gap survives, and it reports
 * gone or timed-out gaps to StoreAcquisition. A per-band flag limits the gateway-timeout debug
 * message to one per band until that band gets a useful response.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.field.BandId;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the gap requests waiting to be sent. Each fillAllGaps pass rebuilds the list from the gaps
 * that are to be retried, the gaps it did not reach and the gaps added during the pass.
 */
public class GapRequestQueue {

    /**
     * A gap whose sent count has reached 5 is dropped at its next visit instead of being sent
     * again.
     */
    private static final int MAX_TRIES = 5;

    private List<GapRequest> m_queue;

    /**
     * Read on every iteration of the fillAllGaps loop; clearing it from another thread ends the
     * pass after the current gap, and the gaps not yet visited are carried over.
     */
    private volatile boolean m_stayAlive = true;
    /**
     * Counts only gaps added through the public addGap; re-adds made during a pass use the private
     * overload and are not counted.
     */
    private volatile int m_totalGaps = 0;
    /**
     * Touched only from fillGap; true while a gateway-timeout message has been logged for the
     * band, and reset to false by a gone, accepted or non-empty response.
     */
    private final Map<BandId, Boolean> m_reportedGatewayTimeout = new HashMap<>();

    public boolean hasGaps() {
        return size() > 0;
    }

    public synchronized void addGap(GapRequest gap) {
        getQueue().add(gap);
        m_totalGaps++;
    }

    private void addGap(GapRequest gap, List<GapRequest> gapList) {
        gapList.add(gap);
    }

    void fillAllGaps() {
        fillAllGaps(MonotonicTime.mark(), Long.MAX_VALUE);
    }

    /**
     * Sends one request per queued gap until the queue ends, stay-alive is cleared, or
     * elapsedMillis has passed since startTimeMark. Of the visited gaps, only those that fillGap
     * re-adds go into newQueue.
     */
    void fillAllGaps(long startTimeMark, long elapsedMillis) {
        final List<GapRequest> newQueue = new ArrayList<>();

        final List<GapRequest> oldQueue;
        // Taking the list and installing an empty one under the lock means gaps added by addGap
        // during the pass land in the new list, not in the one being iterated.
        synchronized (this) {
            oldQueue = getQueue();
            setQueue(new ArrayList<>());
        }

        final Iterator<GapRequest> it = oldQueue.iterator();
        // Example: with elapsedMillis 2000 the loop stops at the first check made 2000 ms or more
        // after startTimeMark; for Long.MAX_VALUE the time comparison is skipped, so only the
        // queue end or stay-alive stops it.
        while (it.hasNext() && isStayAlive() &&
              (elapsedMillis == Long.MAX_VALUE || MonotonicTime.elapsedMillis(startTimeMark) < elapsedMillis)) {
            final GapRequest gap = it.next();

            // Internal-band gaps and gaps past MAX_TRIES are neither sent nor re-added, so they
            // leave the queue when this pass ends.
            if (gap.isInternalBand()) {
                if (Log.isDebug())
                    Log.debug(this, 1, "This is an internal band -- not doing any gap requests: "+gap);
            }
            else if (gap.getSentCount() >= MAX_TRIES) {
                if (Log.isDebug())
                    Log.debug(this, 2, "Removing gap, too many tries: " + gap);
            }
            else {
                fillGap(gap, newQueue);
            }
        }

        // Gaps not reached in this pass are kept for the next one.
        while (it.hasNext()) {
            addGap(it.next(), newQueue);
        }

        // Replacing the list drops every visited gap that fillGap did not re-add.
        synchronized (this) {
            // Order of the rebuilt list: gaps fillGap re-added, then gaps the loop did not reach,
            // then gaps added by addGap while the pass ran.
            newQueue.addAll(getQueue());
            setQueue(newQueue);
        }
    }

    /**
     * Sends the request for one gap and puts it back in queue only when requestPackets returns
     * null; gone, accepted, gateway-timeout and other responses, and any exception before the
     * re-add, leave the gap out of the next pass.
     */
    private void fillGap(GapRequest gap, List<GapRequest> queue) {
        try {
            final int expectedNumPackets = gap.getExpectedNumPackets();
            if (expectedNumPackets > 0) {
                final DataRequest dataRequest = new DataRequest(gap.getBandId(), gap.getGapRange());
                final DataResponse response = DataAcquisitionFinder.get().requestPackets(dataRequest);

                // Recorded before the response is examined, so a null response still counts as a
                // send.
                gap.sent();

                if (response == null) {
                    if (Log.isVerbose())
                        Log.verbose(this, 5, "Re-adding gap request: "+gap+" because of connection issue to data source");
                    addGap(gap, queue);
                }
                else if (response.isGone()) {
                    if (Log.isDebug())
                        Log.debug(this, 6, "Gap GONE, removing: "+gap);

                    setReportedGatewayTimeout(gap.getBandId(), false);
                    notifyGapFillers(gap, response.getResponseCode());
                }
                else if (response.isAccepted()) {
                    setReportedGatewayTimeout(gap.getBandId(), false);
                }
                else if (response.isGatewayTimeout()) {
                    if (Log.isDebug()) {
                        // The flag is set only when debug logging is on, so the message appears
                        // once per band until a later response clears the flag.
                        if (!isReportedGatewayTimeout(gap)) {
                            Log.debug(this, 9, "Band server currently unavailable for: " + gap.getBandId());
                            setReportedGatewayTimeout(gap.getBandId(), true);
                        }
                    }
                    notifyGapFillers(gap, response.getResponseCode());
                }

                //
                // Consistency check of received packets with expected packets in gap
                //
                if (response != null && response.getNumPackets().getTotal() > 0) {
                    setReportedGatewayTimeout(gap.getBandId(), false);
                    if (Log.isVerbose() && response.getNumPackets().getTotal() != expectedNumPackets) {
                        Log.verbose(this, 7, "Did not receive expected number of packets. Expected: " +
                              expectedNumPackets + " received: " +
                              response.getNumPackets() + " gap: " + gap);
                    }
                }
            }
            else {
                // There is no data within the gap, notify the Gap Fillers
                // that the gap has gone so they can proceed.
                try {
                    // 410 is the HTTP Gone code, so the gap fillers treat a gap that expects no
                    // packets as finished.
                    notifyGapFillers(gap, 410);
                }
                catch (IllegalArgumentException e) {
                    Log.warning(this, 174, "Invalid gap in "+gap.getBandId()+" -- could not notify gone", e);
                }
            }
        }
        catch (InternalServerException e) {
            Log.warning(this, 13, "Removing gap request for localhost: " + gap);
        }
        catch (Exception e) {
            Log.warning(this, 8, "Could not fill gap " + gap, e);
        }
    }

    private void setReportedGatewayTimeout(BandId bandId, boolean reported) {
        m_reportedGatewayTimeout.put(bandId, reported ? Boolean.TRUE : Boolean.FALSE);
    }

    private boolean isReportedGatewayTimeout(GapRequest gap) {
        final Object isReported = m_reportedGatewayTimeout.get(gap.getBandId());
        return isReported != null && (Boolean) isReported;
    }

    private synchronized void setQueue(List<GapRequest> newQueue) {
        m_queue = newQueue;
    }

    private synchronized List<GapRequest> getQueue() {
        if (m_queue == null) {
            m_queue = new ArrayList<>();
        }
        return m_queue;
    }

    public GapRequest getGapRequest(int index) {
        return getQueue().get(index);
    }

    public synchronized void clearQueue() {
        if (Log.isDebug()) {
            Log.debug(this, 10, "Clearing queue of " + size() + " gaps.");
        }
        getQueue().clear();
    }

    public synchronized int size() {
        return getQueue().size();
    }

    int getSizeNow() {
        // Reads the field without the lock and without lazy creation, giving 0 when no list exists
        // yet.
        return m_queue==null ? 0 : m_queue.size() ;
    }

    public int getTotalGaps() {
        return m_totalGaps;
    }


    boolean isStayAlive() {
        return m_stayAlive;
    }

    public void setStayAlive(boolean stayAlive) {
        m_stayAlive = stayAlive;
    }

    private void notifyGapFillers(GapRequest gap, int httpResponseCode) {
        final StoreAcquisition store = StoreAcquisitionFinder.get();
        store.processRetransmitResult(gap.getBandId(), gap.getGapRange(), httpResponseCode);
    }
}
