package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.acq.statistics.total.AcquisitionStatistics;

/**
 * Class to hold cumulative data acquisition statistics.
 */
public class TimeSeriesAcquisitionStatistics
    extends AcquisitionStatistics {

    /**
     * The number of samples that were received.
     */
    private long m_totalSamplesReceived;
    
    /**
     * The total number of bytes of time series data that were received.
     */
    private long m_bytesTimeSeriesDataReceived;

    /**
     * Create an empty TimeSeriesAcquisitionStatistics object.
     */
    public TimeSeriesAcquisitionStatistics() {
    }

    /**
     * Create a copy of an existing TimeSeriesAcquisitionStatistics object.
     */
    public TimeSeriesAcquisitionStatistics(TimeSeriesAcquisitionStatistics statistics) {
        // Inherited counters are copied first. The argument must not be null, since its counters
        // are read through it.
        super (statistics);
        // Takes the values as they are at this moment; later changes to the source object do not
        // show up in the copy.
        setTotalSamplesReceived (statistics.getTotalSamplesReceived());
        setTotalBytesTimeSeriesDataReceived
            (statistics.getTotalTimeSeriesDataBytesReceived());
    }

    /**
     * Get the number of samples that were received.
     *
     * @return The total number of samples received since the last
     *         data acquisition statistics reset.
     */
    public long getTotalSamplesReceived () {
        return m_totalSamplesReceived;
    }

    /**
     * Set the total number of samples received.
     * @param numSamplesReceived The total number of samples received.
     */
    public void setTotalSamplesReceived (long numSamplesReceived) {
        m_totalSamplesReceived = numSamplesReceived;
    }

    /**
     * Add to the current total of all samples received since the last data acquisition
     * statistics reset.
     *
     * @param totalSamplesReceived The number of samples received to add to the total.
     */
    public void incrementTotalSamplesReceived (long totalSamplesReceived) {
        // Accepts any long, so a negative argument lowers the total, and a sum past Long.MAX_VALUE
        // wraps to a negative value without error. Example: two calls with 100 after clear() give
        // 200, while setTotalSamplesReceived(100) would leave 100.
        m_totalSamplesReceived += totalSamplesReceived;
    }
    
    /**
     * Get the number of bytes of time series data that were received.
     *
     * @return The number of bytes of time series data received.
     */
    public long getTotalTimeSeriesDataBytesReceived () {
        return m_bytesTimeSeriesDataReceived;
    }

    /**
     * Set the total number of bytes of time series data received.
     * @param bytesTimeSeriesDataReceived The number of bytes of time series 
     * data received.
     */
    public void setTotalBytesTimeSeriesDataReceived
        (long bytesTimeSeriesDataReceived) {
        m_bytesTimeSeriesDataReceived = bytesTimeSeriesDataReceived;
    }

    /**
     * Add to the current total of all bytes of time series data received 
     * since the last data acquisition statistics reset.
     *
     * @param bytesTimeSeriesDataReceived The number of bytes of time series data 
     * received.
     */
    public void incrementBytesTimeSeriesDataReceived
        (long bytesTimeSeriesDataReceived) {
        // Same rules as incrementTotalSamplesReceived: negative values subtract and overflow wraps
        // silently.
        m_bytesTimeSeriesDataReceived += bytesTimeSeriesDataReceived;
    }

    @Override
    public void clear () {
        // Inherited counters are reset first, so one call resets both the inherited state and the
        // two counters added here.
        super.clear();
        m_totalSamplesReceived         = 0;
        m_bytesTimeSeriesDataReceived  = 0;
    }

    @Override
    public boolean isEmpty () {
        // True only if the inherited part is empty and both counters added here are zero; a single
        // nonzero count makes it false.
        return super.isEmpty() &&
               m_totalSamplesReceived         == 0 &&
               m_bytesTimeSeriesDataReceived  == 0;
    }

}
