/*
 * Holds gap requests and retries them against the data acquisition source until each is filled,
 * reported gone or out of tries. fillAllGaps swaps out the queue under the lock and sends requests
 * without holding it, so addGap keeps working meanwhile. It then installs the gaps that fillGap
 * re-added, ahead of any gaps added in the meantime. fillGap decides from each response whether a
 * gap is kept, and a gone response raises a DataGapAlert. A per-band flag keeps the
 * band-server-unavailable message from repeating until that band gets another kind of response.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.DataGapAlert;
import ca.syberia.field.BandId;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GapRequestQueue {

    /**
     * fillAllGaps skips gaps whose sent count is above this, and fillGap sends nothing once the
     * count has reached it.
     */
    private static final int MAX_TRIES = 5;
    private List               m_queue;
    private boolean         m_stayAlive = true;
    /**
     * Maps a BandId to a Boolean; a band with no entry counts as not reported.
     */
    private final Map m_reportedGatewayTimeout = new HashMap();

    public boolean hasGaps() {
        return size() > 0;
    }

    public synchronized void addGap(GapRequest gap) {
        getQueue().add(gap);
    }

    private void addGap(GapRequest gap, List gapList) {
        gapList.add(gap);
    }

    /**
     * Sends a request for each queued gap; gaps that still need filling are
     * kept in the new queue, the others are dropped.
     */
    boolean fillAllGaps() {
        boolean dataReceived = false;
        // Only gaps that fillGap re-adds survive. Internal bands, exhausted gaps and, when
        // stayAlive turns false, gaps not yet visited are all dropped; gaps added while this runs
        // are kept after the re-added ones.
        List newQueue = new ArrayList();

        List pending;
        synchronized (this) {
            pending = getQueue();
            // Swapping in an empty list lets addGap keep adding during the network loop without
            // touching the list being walked.
            setQueue(new ArrayList());
        }
        Iterator i = pending.iterator();
        while (i.hasNext() && isStayAlive()) {
            GapRequest gap = (GapRequest) i.next();
            if (gap.isInternalBand()) {
                if (Log.isVerbose()) {
                    Log.verbose(
                        this,
                        1,
                        "This is an internal band --  not doing any gap requests: "
                            + gap);
                }
                continue;

            }
            if (gap.getSentCount() > MAX_TRIES) {
                if (Log.isVerbose()) {
                    Log.verbose(
                        this,
                        2,
                        "Removing gap, too many tries:" + gap);
                }
                continue;
            } else {
                if (Log.isVerbose()) {
                    Log.verbose(this, 3, "Sending gap request: " + gap);
                }
            }
            // dataReceived ends up true if any response in this pass carried packets.
            dataReceived |= fillGap(gap, newQueue);
        }
        synchronized (this) {
            newQueue.addAll(getQueue());
            setQueue(newQueue);
        }
        return dataReceived;
    }

    /**
     * Keeps a gap only by appending it to queue; returning without doing so drops it. A gap with
     * no positive expected packet count is dropped without a request. So is a gap that gets a gone
     * or accepted response, or whose request throws.
     */
    private boolean fillGap(GapRequest gap, List queue) {
        boolean dataReceived = false;
        try {
            if (gap.getSentCount() >= MAX_TRIES) {
                Log.warning(
                    this,
                    11,
                    "Tried too many times, removing gap: " + gap);
                return false;
            }

            int expectedNumPackets = gap.getExpectedNumPackets();
            if (expectedNumPackets > 0) {
                DataRequest dataRequest = new DataRequest(gap.getBandId(), gap.getGapRange());
                DataResponse response =
                    DataAcquisitionFinder.get().requestPackets(dataRequest);
                // The gap is counted as sent even when no response comes back, so connection
                // failures also use up tries.
                gap.sent();
                if (response == null) {
                    Log.warning(
                        this,
                        5,
                        "Re-adding gap request: "
                            + gap
                            + " because of connection issue"
                            + " to data source");
                    addGap(gap, queue);
                } else if (response.isGone()) {
                    if (Log.isVerbose())
                        Log.verbose(
                            this,
                            6,
                            "Gap GONE, removing: " + gap);
                    sendGapAlert(gap);
                    setReportedGatewayTimeout(gap.getBandId(), false);
                }
                else if (response.isAccepted()) {
                    setReportedGatewayTimeout(gap.getBandId(), false);
                }
                else if (response.isGatewayTimeout()) {
                    // Logs once per band until a later response for that band clears the flag; the
                    // gap is re-added either way.
                    if (Log.isVerbose() && !isReportedGatewayTimeout(gap)) {
                        Log.verbose(
                            this,
                            9,
                            "Band server currently unavailable for: " + gap.getBandId());
                        setReportedGatewayTimeout(gap.getBandId(), true);
                    }
                    addGap(gap, queue);
                }
                else if (
                    (expectedNumPackets >= 0)
                        && (expectedNumPackets > response.getNumPackets())) {
                    if (Log.isVerbose()) {
                        Log.verbose(
                            this,
                            7,
                            "Re-adding gap request: expected packets: "
                                + expectedNumPackets
                                + " had: "
                                + response.getNumPackets()
                                + " gap: "
                                + gap);
                    }
                    addGap(gap, queue);
                    setReportedGatewayTimeout(gap.getBandId(), false);
                }
                // Counts packets even for responses that took an earlier branch, and any data for
                // a band clears that band's timeout flag.
                if (response != null && response.getNumPackets() > 0) {
                    dataReceived = true;
                    setReportedGatewayTimeout(gap.getBandId(), false);
                }
            }
        } catch (InternalServerException e) {
            Log.warning(
                this,
                13,
                "Removing gap request for localhost: " + gap);
            return false;
        } catch (Exception e) {
            Log.warning(this, 8, "Could not fill gap", e);
        }
        return dataReceived;
    }
    private void setReportedGatewayTimeout(BandId bandId,
        boolean reported) {
        m_reportedGatewayTimeout.put(
            bandId,
            reported ? Boolean.TRUE : Boolean.FALSE);
    }

    private boolean isReportedGatewayTimeout(GapRequest gap) {
        Object isReported = m_reportedGatewayTimeout.get(gap.getBandId());
        return (isReported == null) ? false : ((Boolean)isReported).booleanValue();
    }
    private synchronized void setQueue(List newQueue) {
        m_queue = newQueue;
    }

    private synchronized List getQueue() {
        // Created on first use, so callers never get a null queue.
        if (m_queue == null) {
            m_queue = new ArrayList();
        }
        return m_queue;
    }

    public GapRequest getGapRequest(int index) {
        return (GapRequest) getQueue().get(index);
    }

    public synchronized void clearQueue() {
        if (Log.isDebug())
            Log.debug(
                this,
                10,
                "Clearing m_queue of " + size() + " gaps.");
        getQueue().clear();
    }

    public synchronized int size() {
        return getQueue().size();
    }

    private boolean isStayAlive() {
        return m_stayAlive;
    }

    public void setStayAlive(boolean stayAlive) {
        m_stayAlive = stayAlive;
    }

    /**
     * The alert is stamped with the current wall-clock time in milliseconds.
     */
    private void sendGapAlert(GapRequest gap) {
        AlertPacketSource.instance().alert(
            new DataGapAlert(System.currentTimeMillis(), gap ));
    }
}
