package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;

public class DataCounterImpl implements DataCounter {
	
	private final Counter m_externalPacketsProcessed = new Counter();
	private long m_timeSeriesPacketsProcessed;
	private long m_sohPacketsProcessed;

	/**
	 * Write to the log the status
	 *
	 */
	public void logStatus (int level) 
	{
		if (Log.isOn(level)) 
		{
			Log.report(this, 1, level, 
					"Processed packets timeSeries: " + getTimeSeriesPacketsProcessed() + 
					" SOH: " + getSohPacketsProcessed());
		}
	}
	

    /* (non-Javadoc)
     * @see ca.syberia.apollo.core.acq.AddressablePacketObserver#processPacket(ca.syberia.apollo.core.acq.AddressableNPPacket)
     */
    public void processPacket(AddressableNPPacket addressablePacket) {
        // Called once per packet, so each counter moves by at most one per call.
        incrementCounters(addressablePacket);
    }
    
    /**
     * Increment all counters based on the packet received
     * 
     */
    private void incrementCounters(AddressableNPPacket addressablePacket) {
        NPPacket packet = addressablePacket.getPacket();
        
        // Time series is tested first, so a band reporting both kinds counts only as time series.
        // Bands that are neither are left out of both totals.
        if (packet.getBandId().isTimeSeries()) {
			incrementTimeSeriesPacketsProcessed();
        }
        else if (packet.getBandId().isSOH()) {
			incrementSohPacketsProcessed();
        }
        
        // Counted apart from the band test, so a non-local packet of any band adds to the external
        // count.
        if (!addressablePacket.isLocal()) {
			m_externalPacketsProcessed.increment();
        }
    }

    /**
     * Increment the packet counter for time series packets
     */
    private void incrementTimeSeriesPacketsProcessed() {
    	m_timeSeriesPacketsProcessed++;
    }
    
    /**
     * Increment the packet counter for SOH packets
     */
    private void incrementSohPacketsProcessed() {
    	m_sohPacketsProcessed++;
    }
    
    /**
     * Return the number of time series packets processed
     * @return the number of time series packets processed
     */
    public long getTimeSeriesPacketsProcessed() {
    	return m_timeSeriesPacketsProcessed;
    }
    
    /**
     * Return the number of SOH packets processed
     * @return the number of SOH packets processed
     */
    public long getSohPacketsProcessed() {
    	return m_sohPacketsProcessed;
    }

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.core.acq.monitor.DataCounter#getExternalPacketsProcessedAndReset()
	 */
	public long getExternalPacketsProcessedAndReset() {
		// Returns the count since the last reset and starts it again from zero. The band totals
		// have no reset and only grow.
		return m_externalPacketsProcessed.reset();
	}

}
