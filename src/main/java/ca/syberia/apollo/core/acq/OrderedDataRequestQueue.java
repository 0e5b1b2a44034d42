package ca.syberia.apollo.core.acq;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps a TreeSet mirror of the queued requests, sorted by the comparator below, so requests
 * starting after now minus the recent threshold can be served first. The mirror is kept in step
 * with the superclass lists only through the requestAdded, requestRemoved, requestAboutToModified
 * and requestModified callbacks.
 */
public class OrderedDataRequestQueue extends AbstractDataRequestQueue
{
    // The default amount of time to consider
    // a request to involve 'recent' data.
    private static final long DEFAULT_RECENT_TIME_THRESHOLD_NS = Time.minutesToNanos(5);

    // The comparator used by the tree set to maintain the data
    // requests in sorted order (by start time).
    private static final DataRequestComparator DATA_REQUEST_COMPARATOR = new DataRequestComparator();

    // The ids and range used when constructing the dummy DataRequest
    // that marks the recent time threshold.
    private static final InstrumentId DUMMY_INSTRUMENT_ID = NmxInstrumentId.get(26, 0);
    /**
     * These ids are used only to build the threshold probe request, which is never queued.
     */
    private static final BandId DUMMY_BAND_ID = BandId.get(DUMMY_INSTRUMENT_ID, PredefinedTokens.BAND_ALERT);
    private static final SequenceRange DUMMY_SEQUENCE_RANGE = new SequenceRange(0, 1);

    private static final boolean PROBABLY_NEAR_END = true;
    private static final boolean PROBABLY_NEAR_BEGINNING = false;


    // A mirror of the queued data requests, sorted by time.
    private final SortedSet<DataRequest> m_allDataRequestsSortedByTime = new TreeSet<DataRequest>(DATA_REQUEST_COMPARATOR);

    // Requests starting after now - m_recentTimeThreshold are considered recent.
    private final long m_recentTimeThreshold;
    private final RequestChecker m_requestChecker;
    private final boolean m_throwExceptionIfInconsistencyDetected;

    public OrderedDataRequestQueue()
    {
        this(DEFAULT_RECENT_TIME_THRESHOLD_NS, null, false);
    }

    public OrderedDataRequestQueue(long recentTimeThreshold)
    {
        this(recentTimeThreshold, null, false);
    }

    /**
     * This is a package private constructor for testing/stubbing the queue.
     */
    OrderedDataRequestQueue(boolean throwExceptionIfInconsistencyDetected)
    {
        this(DEFAULT_RECENT_TIME_THRESHOLD_NS, null, throwExceptionIfInconsistencyDetected);
    }


    private OrderedDataRequestQueue(long recentTimeThreshold, RequestChecker requestChecker, boolean throwExceptionIfInconsistencyDetected)
    {
        super(throwExceptionIfInconsistencyDetected);

        m_recentTimeThreshold = recentTimeThreshold;
        m_requestChecker = requestChecker;
        m_throwExceptionIfInconsistencyDetected = throwExceptionIfInconsistencyDetected;
    }

    public synchronized int size()
    {
        return m_allDataRequestsSortedByTime.size();
    }

    public synchronized boolean isEmpty()
    {
        return m_allDataRequestsSortedByTime.isEmpty();
    }


    public synchronized void clear()
    {
        m_allDataRequestsSortedByTime.clear();
        clearDataRequestLists();
    }

    public synchronized int clean()
    {
        // Requests sorted before this probe start before the threshold and count as old.
        final DataRequest dataRequestAtTimeThreshold = createDataRequestAtTimeThreshold();

        final SortedSet<DataRequest> oldDataRequests = m_allDataRequestsSortedByTime.headSet(dataRequestAtTimeThreshold);
        // Read before removing anything so the return value is the number actually removed.
        final int initialSize = size();

        // Limit the number of request that can be removed to 10% of the initial size of the queue or 1, whichever is greater.
        final int maxItemsToRemove = Math.max(1, initialSize / 10);

        // Remove the older requests, but no more than maxItemsToRemove.
        for (int i = 0;  (i < maxItemsToRemove) && (!oldDataRequests.isEmpty());  ++i)
        {
            // Removes the newest of the old requests first. headSet is a live view, so requests
            // that leave the mirror also leave oldDataRequests. With 25 queued at most 2 are
            // removed; with 5 queued, 1.
            final DataRequest dataRequestToRemove = oldDataRequests.last();
            removeRequest(dataRequestToRemove, true);
        }

        return (initialSize - size());
    }

    public boolean isPriorityRequest(DataRequest request)
    {
        // The comparison is strict. With the default 5 minute threshold, a request starting 4
        // minutes ago is a priority request, and one starting exactly at the threshold is not.
        final long threshold = Time.nowNanos() - m_recentTimeThreshold;

        return (request.getStartTime() > threshold);
    }

    public DataRequestQueue createHighPriorityQueue(RequestChecker requestChecker)
    {
        // The new queue shares the threshold and the inconsistency flag and adds the request
        // checker that getNow consults.
        return new OrderedDataRequestQueue(m_recentTimeThreshold, requestChecker, m_throwExceptionIfInconsistencyDetected);
    }


    /**
     * Must be called before the request's times or sequence numbers change. The TreeSet finds
     * entries by the comparator, so a removal after the change would not find the entry.
     */
    public synchronized void requestAboutToModified(DataRequest dataRequest)
    {
        removeDataRequestFromSet(dataRequest);
    }

    public synchronized void requestModified(DataRequest dataRequest)
    {
        addDataRequestToSet(dataRequest);
    }

    public synchronized void requestAdded(DataRequest dataRequest)
    {
        addDataRequestToSet(dataRequest);
    }

    public synchronized void requestRemoved(DataRequest dataRequest)
    {
        removeDataRequestFromSet(dataRequest);
    }

    public String toString()
    {
        return "Ordered DataRequestQueue: " + size() + " requests";
    }

    private void removeDataRequestFromSet(DataRequest request)
    {
        // A missing entry only logs a warning unless the queue was built to throw on
        // inconsistency.
        if (!m_allDataRequestsSortedByTime.remove(request))
        {
            final String message = "Item removed from data request list not found in mirroring set";
            Log.warning(this, 1, message + ": " + request);

            if (m_throwExceptionIfInconsistencyDetected)
            {
                throw new RuntimeException(message);
            }
        }
    }

    private void addDataRequestToSet(DataRequest request)
    {
        // TreeSet ignores a request that compares equal to one already present, so two requests
        // equal in every compared field share one entry.
        m_allDataRequestsSortedByTime.add(request);
    }


    /**
     * If there is no request for NOW, pick the older request that has the oldest start time.
     */
     DataRequest getNow()
    {
        // Returns null on an empty queue. Otherwise it returns a recent request if there is one,
        // else the oldest.
        if (isEmpty())
        {
            return null;
        }

        final DataRequest dataRequestAtTimeThreshold = createDataRequestAtTimeThreshold();
        // A live view of requests at or after the threshold probe, so it shrinks as requests are
        // removed.
        final SortedSet<DataRequest> recentDataRequests = m_allDataRequestsSortedByTime.tailSet(dataRequestAtTimeThreshold);

        DataRequest nextDataRequest;
        do
        {
            if (recentDataRequests.isEmpty())
            {
                nextDataRequest = m_allDataRequestsSortedByTime.first();
                removeRequest(nextDataRequest, false);
            }
            else
            {
                nextDataRequest = recentDataRequests.first();
                removeRequest(nextDataRequest, true);
            }

            if (isEmpty())
            {
                // The mirroring set is empty, so the request lists should be too.
                dataRequestListsShouldBeEmpty();
            }

            // Check whether this request is still valid.
            if (m_requestChecker != null)
            {
                if (!m_requestChecker.continueProcessing(nextDataRequest))
                {
                    nextDataRequest = null;
                }
            }
        } while ((nextDataRequest == null) && (!isEmpty()));

        return nextDataRequest;
    }

    /**
     * Return a "dummy" data request with time range at the threshold of the priority queue.
     * This can be compared (using DATA_REQUEST_COMPARATOR) with requests from the normal
     * request queue to get all the requests at or above the time range threshold.
     */
    private DataRequest createDataRequestAtTimeThreshold()
    {
        // The threshold moves with the clock, so each call builds a fresh probe. Its range is
        // [threshold, threshold + 1), and its end time and sequence range place it among requests
        // with the same start time.
        final long threshold = Time.nowNanos() - m_recentTimeThreshold;

        return new DataRequest(DUMMY_INSTRUMENT_ID, DUMMY_BAND_ID,
                               new InclusiveExclusiveTimeRange(threshold, threshold + 1),
                               DUMMY_SEQUENCE_RANGE);
    }


    /**
     * Orders by start time, then end time, first sequence number, last sequence number and band
     * id. It returns zero only when all five match.
     */
    private static class DataRequestComparator implements Comparator<DataRequest>
    {
        DataRequestComparator()
        {
        }

        public int compare(DataRequest dataRequest1, DataRequest dataRequest2)
        {
            final long startTime1 = dataRequest1.getStartTime();
            final long startTime2 = dataRequest2.getStartTime();

            if (startTime1 < startTime2)
            {
                return -1;
            }
            else if (startTime1 > startTime2)
            {
                return 1;
            }

            if (dataRequest1.getEndTime() < dataRequest2.getEndTime())
            {
                return -1;
            }
            else if (dataRequest1.getEndTime() > dataRequest2.getEndTime())
            {
                return 1;
            }

            if (dataRequest1.getFirstSeqNo() < dataRequest2.getFirstSeqNo())
            {
                return -1;
            }
            else if (dataRequest1.getFirstSeqNo() > dataRequest2.getFirstSeqNo())
            {
                return 1;
            }

            if (dataRequest1.getLastSeqNo() < dataRequest2.getLastSeqNo())
            {
                return -1;
            }
            else if (dataRequest1.getLastSeqNo() > dataRequest2.getLastSeqNo())
            {
                return 1;
            }

            return dataRequest1.getBandId().compareTo(dataRequest2.getBandId());
        }
    }
}
