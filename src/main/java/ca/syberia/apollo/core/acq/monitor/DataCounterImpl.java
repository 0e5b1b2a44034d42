package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;

/**
 * Keeps statistics about processed packets. Simple way to validate the system is working.
 * 
 */
public class DataCounterImpl implements DataCounter
{
    /** Used to report number of packets from external sources that occurred from last call */
    private final Counter m_externalPacketsProcessed = new Counter();

    /** Used to store number of time series packets processed */
    private long m_timeSeriesPacketsProcessed;

    /** Used to store number of log packets processed */
    private long m_logPacketsProcessed;

    /** Used to store packets processed that are not time series or log */
    private long m_otherPacketsProcessed;

    /** Used to store number of SOH packets processed; these are also counted as other packets */
    private long m_sohPacketsProcessed;

    /** {@inheritDoc} */
    public void logStatus(int verbosityLevel)
    {
        // The message is only built when the verbosity level is on.
        if (Log.isOn(verbosityLevel))
        {
            Log.report(this, 1, verbosityLevel, "Processed packets timeSeries: " + getTimeSeriesPacketsProcessed() + " Log: " + getLogPacketsProcessed() + " Other: " + getOtherPacketsProcessed());
        }
    }

    /** {@inheritDoc} */
    public void processPacket(AddressableNPPacket packet)
    {
        incrementCounters(packet);
    }
    
    private void incrementCounters(AddressableNPPacket addressablePacket)
    {
        NPPacket packet = addressablePacket.getPacket();
        // Each packet counts in exactly one type counter. Checks run in this order: time series
        // first, then log, then other.
        if (packet.getBandId().isTimeSeries())
        {
            incrementTimeSeriesPacketsProcessed();
        }
        else if (packet.getBandId().isLog())
        {
            incrementLogPacketsProcessed();
        }
        else
        {
            incrementOtherPacketsProcessed();
            if (packet.getBandId().isSOH())
            {
                m_sohPacketsProcessed++;
            }
        }
        // The external count is separate from the type counts. A non-local packet counts there and
        // also in one type counter.
        if (!addressablePacket.isLocal())
        {
            m_externalPacketsProcessed.increment();
        }
    }
    
    private void incrementTimeSeriesPacketsProcessed()
    {
        m_timeSeriesPacketsProcessed++;
    }

    private void incrementLogPacketsProcessed()
    {
        m_logPacketsProcessed++;
    }

    private void incrementOtherPacketsProcessed()
    {
        m_otherPacketsProcessed++;
    }

    /** {@inheritDoc} */
    public long getTimeSeriesPacketsProcessed()
    {
        return m_timeSeriesPacketsProcessed;
    }

    /** {@inheritDoc} */
    public long getLogPacketsProcessed()
    {
        return m_logPacketsProcessed;
    }

    /** {@inheritDoc} */
    public long getOtherPacketsProcessed()
    {
        return m_otherPacketsProcessed;
    }

    /** {@inheritDoc} */
    public long getSohPacketsProcessed()
    {
        return m_sohPacketsProcessed;
    }

    /** {@inheritDoc} */
    public long getExternalPacketsProcessedAndReset()
    {
        // Only the external counter is reset here. The three type totals keep growing and are
        // never reset.
        return m_externalPacketsProcessed.reset();
    }
}
