/*
 * Holds pending gap requests and retries them. fillAllGaps walks the current list, skips
 * internal-band and over-tried gaps, and hands every other gap to fillGap. fillGap asks
 * AcquisitionManager for the data and re-adds the gap to a fresh list when the reply is missing or
 * short. That fresh list then replaces the queue, so any gap not re-added is gone. The list is
 * shared with addGap callers through synchronized accessors, and setStayAlive(false) ends a pass
 * early.
 */
package ca.syberia.apollo.acq;

import ca.syberia.apollo.alert.AlertManager;
import ca.syberia.apollo.alert.DataGapAlert;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GapRequestQueue {

    private List m_queue;  // list of gaps to get

    /**
     * A gap is dropped once its attempt count reaches this limit: fillAllGaps skips counts above
     * it, and fillGap removes counts of 5 or more.
     */
    private static final int MAX_TRIES = 5;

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
     * @return true if data has been received, false otherwise
     */
    public boolean fillAllGaps() {
        boolean dataReceived = false;
        GapRequest gap;
        // Survivors of this pass. A gap leaves the queue if fillGap does not copy it here or if
        // the loop stops at stay-alive false before reaching it.
        List newQueue = new ArrayList();
        Iterator i = getQueue().iterator();
        while (i.hasNext() && isStayAlive()) {
            gap = (GapRequest) i.next();

            // Internal bands are never requested, and because they are not copied forward they
            // leave the queue here.
            if (gap.isInternalBand()) {
                if (Log.isVerbose())
                    Log.verbose(this, 1, "This is an internal band --  not doing any gap requests: " + gap);
                continue;
            }

            if (gap.getSentCount() > MAX_TRIES) {
                if (Log.isVerbose())
                    Log.verbose(this, 2, "Removing gap, too many tries:" + gap);
                continue;
            }

            if (Log.isVerbose())
                Log.verbose(this, 3, "Sending gap request: " + gap);

            // The OR keeps the result true once any gap has returned packets.
            dataReceived |= fillGap(gap, newQueue);

        }
        setQueue(newQueue);
        return dataReceived;

    }

    /**
     * @return true if data was received for this gap, false otherwise (also when it has exceeded the maximum number of tries)
     */
    private boolean fillGap(GapRequest gap, List queue) {
        boolean dataReceived = false;
        AcquisitionManager manager = AcquisitionManager.instance();
        try {
            if (gap.getSentCount() < MAX_TRIES) {
                int expectedNumPackets = gap.getExpectedNumPackets();
                DataRequest dataRequest = new DataRequest(gap.getBandId(), gap.getRange());
                DataResponse response = manager.getData(dataRequest, false);
                // The attempt is counted after the request returns, so a null reply uses up a try
                // while an exception thrown by getData does not.
                gap.sent();

                if (response == null) {
                    if (Log.isWarning())
                        Log.warning(this, 5, "Re-adding gap request: " + gap +
                                " because of connection issue to data source");
                    addGap(gap, queue);
                }
                else if (response.isGone()) {
                    if (Log.isVerbose())
                        Log.verbose(this, 6, "Gap GONE, removing: " + gap);
                    // A gone reply is final: an alert is raised and the gap is not re-added.
                    sendGapAlert(gap);
                }
                else if (expectedNumPackets >= 0 && expectedNumPackets > response.getNumPackets()) {
                    if (Log.isVerbose())
                        Log.verbose(this, 7, "Re-adding gap request: expected packets: " + expectedNumPackets +
                                " had: " + response.getNumPackets() + " gap: " + gap);
                    addGap(gap, queue);
                }

                if (response != null && response.getNumPackets() > 0) {
                    dataReceived = true;
                }
            }
            else {
                if (Log.isWarning())
                    Log.warning(this, 11, "Tried too many times, removing gap: " + gap);
            }
        }
        catch (LocalServerException e) {
            // The gap is not re-added, so a request for the local server is dropped.
            Log.warning(this, 13, "Removing gap request for localhost: " + gap);
            return dataReceived;
        }
        catch (Exception e) {
            // Other failures are logged, and the gap is likewise not carried forward.
            if (Log.isWarning())
                Log.warning(this, 8, "Fill Gap exception.", e);
        }
        return dataReceived;
    }

    private synchronized void setQueue(List newQueue) {
        m_queue = newQueue;
    }

    private synchronized List getQueue() {
        // Created lazily so that size, addGap and clearQueue work before any pass has run.
        if (m_queue == null)
            m_queue = new ArrayList();
        return m_queue;
    }

    public GapRequest getGapRequest(int index) {
        return (GapRequest) getQueue().get(index);

    }

    public synchronized void clearQueue() {
        if (Log.isDebug())
            Log.debug(this, 10, "Clearing m_queue of " + size() + " gaps.");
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

    private boolean m_stayAlive = true;

    private void sendGapAlert(GapRequest gap) {
        AlertManager.instance().alert(new DataGapAlert(System.currentTimeMillis(), gap));
    }

}
