package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressablePacketObserver;

/**
 * 
 * This interface is responsible for tracking packets
 * 
 */
public interface DataCounter extends AddressablePacketObserver {

	/**
	 * Write to the log the status
	 *
	 */
	public void logStatus(int level);
    
    /**
     * @return the total number of packets that External Devices have processed 
     * since last called
     */
    public long getExternalPacketsProcessedAndReset();
    
    /**
     * Get the number of time series packets processed
     * @return the number of time series packets processed
     */
    public long getTimeSeriesPacketsProcessed();
    
    /**
     * Get the number of SOH packets processed
     * @return the number of SOH packets processed
     */
    public long getSohPacketsProcessed();
}
