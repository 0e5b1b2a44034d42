package ca.syberia.apollo.core.acq.statistics.total;

import java.io.Serializable;

/** 
 * Total acquisition statistics object shared between a number of channels.
 */
public class AcquisitionStatistics implements Serializable {
    /**
     * Counters start at 0. No method checks for negative values or overflow, so a total wraps past
     * Long.MAX_VALUE. No method is synchronized, so threads sharing one instance must coordinate
     * access themselves.
     */
    private long m_packetsReceived;
    private long m_bytesReceived;
    private long m_packetsMissed;
    private long m_timeMissed;
    private long m_gaps;
    private long m_retxRequests;
    private long m_retxPacketsRequested;
    private long m_retxPacketsReRequested;
    private long m_retxPacketsReceived;
    private long m_duplicateRetxPacketsReceived;
    private long m_totalLatencyNonRetx;
    /**
     * Minimums start at Long.MAX_VALUE and maximums at Long.MIN_VALUE, so the first update always
     * replaces them. These sentinels mean that no latency has been recorded yet.
     */
    private long m_minimumLatencyNonRetx = Long.MAX_VALUE;
    private long m_maximumLatencyNonRetx = Long.MIN_VALUE;
    private long m_totalLatencyRetx;
    private long m_minimumLatencyRetx = Long.MAX_VALUE;
    private long m_maximumLatencyRetx = Long.MIN_VALUE;

    /**
     * Default constructor.
     */
    public AcquisitionStatistics() {
    }
    
    /**
     * Construct object from a given statistics object, copying its totals.
     * The minimum and maximum latencies are not copied.
     * @param totalStatistics Statistics object to copy values from
     */
    public AcquisitionStatistics(AcquisitionStatistics totalStatistics) {
        // Min and max latencies stay at their sentinels, so their getters return 0. The copy
        // therefore equals the source only if the source's min and max getters also return 0. A
        // null argument throws NullPointerException.
        setTotalPacketsRetxReRequested(totalStatistics.getTotalRetxPacketsReRequested());
        setTotalDuplicateRetxPacketsReceived(totalStatistics.getTotalDuplicateRetxPacketsReceived());
        setTotalGaps(totalStatistics.getTotalGaps());
        setTotalTimeMissed(totalStatistics.getTotalTimeMissed());
        setTotalPacketsMissed(totalStatistics.getTotalPacketsMissed());
        setTotalPacketsReceived(totalStatistics.getTotalPacketsReceived());
        setTotalPacketsRetxRequested(totalStatistics.getTotalRetxPacketsRequested());
        setTotalRetxPacketsReceived(totalStatistics.getTotalRetxPacketsReceived());
        setTotalRetxRequests(totalStatistics.getTotalRetxRequests());
        setTotalBytesReceived(totalStatistics.getTotalBytesReceived());
        setTotalLatencyNonRetx(totalStatistics.getTotalLatencyNonRetx());
        setTotalLatencyRetx(totalStatistics.getTotalLatencyRetx());
    }

    /**
     * The total number of packets received.
     * @return the total packets received
     */
    public long getTotalPacketsReceived() {
        return m_packetsReceived;
    }

    /**
     * Set the total packets received.
     * @param totalPacketsReceived value to set
     */
    public final void setTotalPacketsReceived(long totalPacketsReceived) {
        // The setters are final because the copy constructor calls them, and final keeps a
        // subclass override from running on a partly built object.
        m_packetsReceived = totalPacketsReceived;
    }

    /**
     * Increment the total number of packets received.
     */
    public void incrementPacketsReceived() {
        this.m_packetsReceived += 1;
    }

    /**
     * The total number of bytes received.
     * @return the total bytes received
     */
    public long getTotalBytesReceived() {
        return m_bytesReceived;
    }

    /**
     * Set the total number of bytes received.
     * @param totalBytesReceived value to set
     */
    public final void setTotalBytesReceived(long totalBytesReceived) {
        this.m_bytesReceived = totalBytesReceived;
    }

    /**
     * Increment the total number of bytes received.
     * @param bytesReceivedIncrement value to increment total bytes received
     */
    public void incrementTotalBytesReceived(long bytesReceivedIncrement) {
        // A negative increment is accepted and lowers the total.
        this.m_bytesReceived += bytesReceivedIncrement;
    }
    
    /**
     * The total number of packets missed.
     * @return the total packets missed
     */
    public long getTotalPacketsMissed() {
        return m_packetsMissed;
    }

    /**
     * Set the total number of packets missed.
     * @param totalPacketsMissed value to set
     */
    public final void setTotalPacketsMissed(long totalPacketsMissed) {
        this.m_packetsMissed = totalPacketsMissed;
    }

    /**
     * Increment the total number of packets missed.
     * @param packetsMissedIncrement the value to increment total packets missed
     */
    public void incrementPacketsMissed(long packetsMissedIncrement) {
        m_packetsMissed += packetsMissedIncrement;
    }

    /**
     * The total time missed.
     * @return the total amount of time missed
     */
    public long getTotalTimeMissed() {
        return m_timeMissed;
    }

    /**
     * Set the amount of total time missed.
     * @param totalTimeMissed value to set
     */
    public final void setTotalTimeMissed(long totalTimeMissed) {
        m_timeMissed = totalTimeMissed;
    }

    /**
     * Increment the amount of time missed.
     * @param timeMissedIncrement value to increment total time missed
     */
    public void incrementTimeMissed(long timeMissedIncrement) {
        m_timeMissed += timeMissedIncrement;
    }

    /**
     * The total number of gaps.
     * @return the total number of gaps
     */
    public long getTotalGaps() {
        return m_gaps;
    }

    /**
     * Set the total number of gaps.
     * @param totalGaps value to set
     */
    public final void setTotalGaps(long totalGaps) {
        m_gaps = totalGaps;
    }

    /**
     * Increment the total number of gaps.
     * @param gapsIncrement amount to increment total gaps by
     */
    public void incrementGaps(long gapsIncrement) {
        m_gaps += gapsIncrement;
    }

    /**
     * The total number of Retransmission requests.
     * @return the total number of retransmission requests
     */
    public long getTotalRetxRequests() {
        return m_retxRequests;
    }

    /**
     * Set the total number of retransmission requests.
     * @param totalRetxRequests value to set
     */
    public final void setTotalRetxRequests(long totalRetxRequests) {
        m_retxRequests = totalRetxRequests;
    }

    /**
     * Increment the total number of retransmission requests.
     * @param retxRequestsIncrement amount to increment total retransmission requests by
     */
    public void incrementRetxRequests(long retxRequestsIncrement) {
        m_retxRequests += retxRequestsIncrement;
    }

    /**
     * The total number of retransmission packets requested.
     * @return the total number of retransmission packets requested.
     */
    public long getTotalRetxPacketsRequested() {
        return m_retxPacketsRequested;
    }

    /**
     * Set the total number of retransmission packets requested.
     * @param totalRetxPacketsRequested value to set
     */
    public final void setTotalPacketsRetxRequested(long totalRetxPacketsRequested) {
        m_retxPacketsRequested = totalRetxPacketsRequested;
    }

    /**
     * Increment the total number of retransmission packets requested.
     * @param retxPacketsRequestedIncrement amount to increment total retransmission packets requested by
     */
    public void incrementTotalPacketsRetxRequested(long retxPacketsRequestedIncrement) {
        m_retxPacketsRequested += retxPacketsRequestedIncrement;
    }

    /**
     * The total number of retransmission packets requested multiple times.
     * @return the total number of retransmission packets requested multiple times (cumulative)
     */
    public long getTotalRetxPacketsReRequested() {
        return m_retxPacketsReRequested;
    }

    /**
     * Set the total number of retransmission packets requested multiple times (cumulative).
     * @param totalRetxPacketsReRequested value to set
     */
    public final void setTotalPacketsRetxReRequested(long totalRetxPacketsReRequested) {
        m_retxPacketsReRequested = totalRetxPacketsReRequested;
    }

    /**
     * Increment the total number of retransmission packets requested multiple times (cumulative).
     * @param totalRetxPacketsReRequestedIncrement amount to increment the statistic by
     */
    public void incrementPacketsRetxReRequested(long totalRetxPacketsReRequestedIncrement) {
        m_retxPacketsReRequested += totalRetxPacketsReRequestedIncrement;
    }

    /**
     * The total number of retransmission packets received.
     * @return the total number of retransmission packets received.
     */
    public long getTotalRetxPacketsReceived() {
        return m_retxPacketsReceived;
    }

    /**
     * Set the total number of of retransmission packets received.
     * @param totalRetxPacketsReceived value to set
     */
    public final void setTotalRetxPacketsReceived(long totalRetxPacketsReceived) {
        m_retxPacketsReceived = totalRetxPacketsReceived;
    }

    /**
     * Increment the total number of retransmission packets received.
     */
    public void incrementRetxPacketsReceived() {
        m_retxPacketsReceived += 1;
    }

    /**
     * The total number of duplicate retransmission packets received.
     * @return total number of duplicate retx packets
     */
    public long getTotalDuplicateRetxPacketsReceived() {
        return m_duplicateRetxPacketsReceived;
    }

    /**
     * Set the total number of duplicate retransmission packets received.
     * @param duplicateRetxPacketsReceived value to set
     */
    public final void setTotalDuplicateRetxPacketsReceived(long duplicateRetxPacketsReceived) {
        m_duplicateRetxPacketsReceived = duplicateRetxPacketsReceived;
    }

    /**
     * Increment the total number of duplicate retransmission packets received.
     * @param duplicateRetxPacketsReceivedIncrement value to increment by
     */
    public void incrementDuplicateRetxPacketsReceived(long duplicateRetxPacketsReceivedIncrement) {
        m_duplicateRetxPacketsReceived += duplicateRetxPacketsReceivedIncrement;
    }

    /**
     * The total Latency for Non-Retx packets.
     * @return the current total Non-Retx latency value
     */
    public long getTotalLatencyNonRetx() {
        return m_totalLatencyNonRetx;
    }

    /**
     * Set the Total Latency for Non-Retx packets.
     * @param totalLatencyNonRetx value to set
     */
    public final void setTotalLatencyNonRetx(long totalLatencyNonRetx) {
        m_totalLatencyNonRetx = totalLatencyNonRetx;
    }

    /**
     * Increment the Total Latency for Non-Retx packets.
     * @param totalLatencyNonRetxIncrement amount to increment value by
     */
    public void incrementTotalLatencyNonRetx(long totalLatencyNonRetxIncrement) {
        m_totalLatencyNonRetx += totalLatencyNonRetxIncrement;
    }
    
    /**
     * The minimum Latency of the Non-Retx packets.
     * @return the minimum non-retx latency
     */
    public long getMinimumLatencyNonRetx() {
        // Reads 0 when no latency has been recorded. A recorded value of exactly Long.MAX_VALUE
        // also reads as 0.
        return (m_minimumLatencyNonRetx == Long.MAX_VALUE) ? 0L : m_minimumLatencyNonRetx;
    }

    /**
     * Update minimum Latency for Non-Retx packets.
     * @param minLatencyNonRetx value to set
     */
    public void updateMinimumLatencyNonRetx(long minLatencyNonRetx) {
        // Keeps the smaller value. For example, updates of 250, 400 and 120 leave 120.
        if (m_minimumLatencyNonRetx > minLatencyNonRetx) {
            m_minimumLatencyNonRetx = minLatencyNonRetx;
        }
    }

    /**
     * The maximum Latency of the Non-Retx packets.
     * @return the maximum non-retx latency
     */
    public long getMaximumLatencyNonRetx() {
        // Reads 0 when no latency has been recorded. A recorded value of exactly Long.MIN_VALUE
        // also reads as 0.
        return (m_maximumLatencyNonRetx == Long.MIN_VALUE) ? 0L : m_maximumLatencyNonRetx;
    }

    /**
     * Update the maximum latency for Non-Retx packets.
     * @param maxLatencyNonRetx value to set
     */
    public void updateMaximumLatencyNonRetx(long maxLatencyNonRetx) {
        // Keeps the larger value. For example, updates of 250, 400 and 120 leave 400.
        if (m_maximumLatencyNonRetx < maxLatencyNonRetx) {
            m_maximumLatencyNonRetx = maxLatencyNonRetx;
        }
    }

    /**
     * The current total retx latency value.
     * @return the total retx latency
     */
    public long getTotalLatencyRetx() {
        return m_totalLatencyRetx;
    }

    /**
     * Set the Total retx latency value.
     * @param totalLatencyRetx value to set
     */
    public final void setTotalLatencyRetx(long totalLatencyRetx) {
        m_totalLatencyRetx = totalLatencyRetx;
    }

    /**
     * Increment the amount of retx latency.
     * @param totalLatencyRetx value to increment by
     */
    public void incTotalLatencyRetx(long totalLatencyRetx) {
        m_totalLatencyRetx += totalLatencyRetx;
    }

    /**
     * The minimum retx latency value.
     * @return the minimum retx latency
     */
    public long getMinimumLatencyRetx() {
        // Reads 0 when no retx latency has been recorded, as the non-retx getter does.
        return (m_minimumLatencyRetx == Long.MAX_VALUE) ? 0L : m_minimumLatencyRetx;
    }

    /**
     * Update minimum retx latency.
     * @param minimumLatencyRetx value to set
     */
    public void updateMinimumLatencyRetx(long minimumLatencyRetx) {
        if (m_minimumLatencyRetx > minimumLatencyRetx) {
            m_minimumLatencyRetx = minimumLatencyRetx;
        }
    }

    /**
     * The maximum retx latency value.
     * @return the maximum retx latency
     */
    public long getMaximumLatencyRetx() {
        return (m_maximumLatencyRetx == Long.MIN_VALUE) ? 0L : m_maximumLatencyRetx;
    }

    /** 
     * Update the maximum retx latency.
     * @param maximumLatencyRetx value to set
     */
    public void updateMaximumLatencyRetx(long maximumLatencyRetx) {        
        // Replaces only on a strictly greater value, the same test as the non-retx maximum.
        if (maximumLatencyRetx > m_maximumLatencyRetx) {
            m_maximumLatencyRetx = maximumLatencyRetx;
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the packets received and packets missed counters. Both are compared
        // in equals, so equal objects hash alike. Each long is folded by XOR of its high and low
        // 32 bits. The hash changes as these counters change, so an instance must not be updated
        // while it is a key in a hash-based collection.
        int hash = 17;
        hash = 31 * hash + (int) (m_packetsReceived ^ (m_packetsReceived >>> 32));
        hash = 31 * hash + (int) (m_packetsMissed ^ (m_packetsMissed >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null is never equal.
        if (!(obj instanceof AcquisitionStatistics)) {
            return false;
        }
        
        AcquisitionStatistics rhs = (AcquisitionStatistics) obj;
        // Min and max are compared through their getters, so an unset value and a recorded 0
        // compare equal.
        return (
            this.getMaximumLatencyNonRetx() == rhs.getMaximumLatencyNonRetx() &&
            this.getMaximumLatencyRetx() == rhs.getMaximumLatencyRetx() &&
            this.getMinimumLatencyNonRetx() == rhs.getMinimumLatencyNonRetx() &&
            this.getMinimumLatencyRetx() == rhs.getMinimumLatencyRetx() &&
            this.getTotalRetxPacketsReRequested() == rhs.getTotalRetxPacketsReRequested() &&
            this.getTotalDuplicateRetxPacketsReceived() == rhs.getTotalDuplicateRetxPacketsReceived() &&
            this.getTotalGaps() == rhs.getTotalGaps() &&
            this.getTotalTimeMissed() == rhs.getTotalTimeMissed() &&
            this.getTotalPacketsMissed() == rhs.getTotalPacketsMissed() &&
            this.getTotalPacketsReceived() == rhs.getTotalPacketsReceived() && 
            this.getTotalRetxPacketsRequested() == rhs.getTotalRetxPacketsRequested() &&
            this.getTotalRetxPacketsReceived() == rhs.getTotalRetxPacketsReceived() &&
            this.getTotalRetxRequests() == rhs.getTotalRetxRequests() &&
            this.getTotalBytesReceived() == rhs.getTotalBytesReceived() &&
            this.getTotalLatencyNonRetx() == rhs.getTotalLatencyNonRetx() &&
            this.getTotalLatencyRetx() == rhs.getTotalLatencyRetx()
        );
    }

    /**
     * Clear statistics.
     */
    public void clear() {
        // Restores the constructor state, so isEmpty returns true afterwards.
        m_packetsReceived = 0;
        m_bytesReceived = 0;
        m_packetsMissed = 0;
        m_timeMissed = 0;
        m_gaps = 0;
        m_retxRequests = 0;
        m_retxPacketsRequested = 0;
        m_retxPacketsReRequested = 0;
        m_retxPacketsReceived = 0;
        m_duplicateRetxPacketsReceived = 0;
        m_totalLatencyNonRetx = 0;
        m_minimumLatencyNonRetx = Long.MAX_VALUE;
        m_maximumLatencyNonRetx = Long.MIN_VALUE;
        m_totalLatencyRetx = 0;
        m_minimumLatencyRetx = Long.MAX_VALUE;
        m_maximumLatencyRetx = Long.MIN_VALUE;
    }    
    
    /**
     * Reset the minimum and maximum latency statistics.
     */
    public void resetMinMaxLatencies() {
        // Totals are left untouched, so min and max start afresh while the totals keep
        // accumulating.
        m_minimumLatencyNonRetx = Long.MAX_VALUE;
        m_maximumLatencyNonRetx = Long.MIN_VALUE;
        m_minimumLatencyRetx = Long.MAX_VALUE;
        m_maximumLatencyRetx = Long.MIN_VALUE;        
    }
    
    /**
     * Boolean indicating if object is empty. 
     * @return true if all stats equal their default values.
     */
    public boolean isEmpty() {
        // Compares the raw fields, not the getters. For example, after
        // updateMinimumLatencyNonRetx(0) this returns false, even though getMinimumLatencyNonRetx
        // reads 0 in both cases.
        return (
            m_packetsReceived == 0 &&
            m_bytesReceived == 0 && 
            m_packetsMissed == 0 &&
            m_timeMissed == 0 &&
            m_gaps == 0 &&
            m_retxRequests == 0 &&
            m_retxPacketsRequested == 0 &&
            m_retxPacketsReRequested == 0 &&
            m_retxPacketsReceived == 0 &&
            m_duplicateRetxPacketsReceived == 0 &&
            m_totalLatencyNonRetx == 0 &&
            m_minimumLatencyNonRetx == Long.MAX_VALUE &&
            m_maximumLatencyNonRetx == Long.MIN_VALUE &&
            m_totalLatencyRetx == 0 &&
            m_minimumLatencyRetx == Long.MAX_VALUE &&
            m_maximumLatencyRetx == Long.MIN_VALUE 
        );
    }
}
