/*
 * Holds one immutable set of retrieval totals for a channel: nanoseconds requested, retrieved, not
 * available and failed, plus a count of data-availability gaps. The constructor fixes every value,
 * and the getters only read them back or derive from them.
 */
package ca.syberia.apollo.server.status;

public class ChannelRetrievalStats {

    private final long m_nanosecondsRequested;
    private final long m_nanosecondsRetrieved;
    private final long m_nanosecondsNotAvailable;
    private final int m_numDataAvailabilityGaps;
    private final long m_nanosecondsFailed;

    public ChannelRetrievalStats(long nanosecondsRequested,
        long nanosecondsRetrieved, long nanosecondsNotAvailable,
        int numDataAvailabilityGaps, long nanosecondsFailed) {
        m_nanosecondsRequested = nanosecondsRequested;
        m_nanosecondsRetrieved = nanosecondsRetrieved;
        m_nanosecondsNotAvailable = nanosecondsNotAvailable;
        m_numDataAvailabilityGaps = numDataAvailabilityGaps;
        m_nanosecondsFailed = nanosecondsFailed;
    }

    public long getRequestedNanoseconds() {
        return m_nanosecondsRequested;
    }

    public long getNotAvailableNanoseconds() {
        return m_nanosecondsNotAvailable;
    }

    public int getNumDataAvailabilityGaps() {
        return m_numDataAvailabilityGaps;
    }

    public long getFailedNanoseconds() {
        return m_nanosecondsFailed;
    }

    public long getRetrievedNanoseconds() {
        return m_nanosecondsRetrieved;
    }

    /**
     * Derived as requested minus not-available, so failed time still counts as available; e.g. 10
     * requested with 3 not available gives 7.
     */
    public long getAvailableNanoseconds() {
        return m_nanosecondsRequested - m_nanosecondsNotAvailable; 
    }
}
