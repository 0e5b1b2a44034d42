/*
 * Answers retransmit requests from the store with an HTTP-style code. It returns 202 when packets
 * were delivered or readiness blocks a decision, and 410 when the packets can no longer exist.
 * Otherwise it returns a configurable not-found code. handleRetransmitRequest limits the handler
 * to the request's band, reads the range from the store, and compares the handler's processed
 * count before and after. When nothing was found, determineResultWhenNoPacketsFound chooses
 * between gone and the configured code.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.PacketRetriever;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.Store;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

public class StorePacketRetriever implements PacketRetriever
{
    /**
     * This is null when the second constructor is used. The decision then takes the non-internal
     * branch and skips the gateway's oldest-time check.
     */
    private final BandServerGateway m_bandServerGateway;
    private final int m_returnCodeIfPacketsNotFound;

    public StorePacketRetriever(BandServerGateway bandServerGateway)
    {
        m_bandServerGateway = bandServerGateway;
        m_returnCodeIfPacketsNotFound = 202;
    }

    public StorePacketRetriever(int returnCodeIfStoreOkAndPacketsNotFound)
    {
        m_bandServerGateway = null;
        m_returnCodeIfPacketsNotFound = returnCodeIfStoreOkAndPacketsNotFound;
    }

    public int handleRetransmitRequest(DataRequest request, NpPacketHandler packetHandler, ProgressMonitor monitor) throws IOException
    {
        // requires either the StoreAcquisition or the store to be ready
        boolean wasStoreAcquisitionReady = StoreAcquisitionFinder.get().isReady();
        // Returns 202 when neither the acquisition nor the store is ready, before the monitor is
        // touched.
        if (!wasStoreAcquisitionReady && !StoreReady.is())
        {
            return 202;
        }
        try
        {
            Store store = DefaultStoreFinder.get();
            
            // Restrict the handler to the requested band only.
            // Not thread-safe for a shared handler.
            packetHandler.clearBands();
            packetHandler.addBandId(request.getBandId());
            
            // Packets delivered by this request are detected as a change in the handler's
            // processed count.
            int originalNumPacketsProcessed = packetHandler.getNumPacketsProcessed();
            
            int lastSeqNo = request.getLastSeqNo();
            // The last sequence number is raised by one before the range is built, except at
            // Integer.MAX_VALUE, where adding one would wrap to a negative value.
            if (lastSeqNo < Integer.MAX_VALUE) // saturate add
                lastSeqNo += 1;
            store.getUsingSequenceAndTime(packetHandler, new SequenceRange(request.getFirstSeqNo(), lastSeqNo), request.getTime());
        
            if (Log.isDebug())
                Log.debug(this, 777, "handleRetransmitRequest processed " + (packetHandler.getNumPacketsProcessed() - originalNumPacketsProcessed) + " packets from the Store for " + request);
            
            if (originalNumPacketsProcessed != packetHandler.getNumPacketsProcessed())
            {
                return 202;
            }
            else
            {
                return determineResultWhenNoPacketsFound(request, store, wasStoreAcquisitionReady);
            }
        }
        finally
        {
            // Every path through the try marks the monitor done, including exceptions from the
            // store.
            if (!monitor.isComplete())
                monitor.setDone(this);
        }
    }

    /**
     * Readiness is checked again, so an acquisition that stopped being ready during the search
     * still gets 202.
     */
    private int determineResultWhenNoPacketsFound(DataRequest request, Store store, boolean wasStoreAcquisitionReady)
    {
        // if things were not ready when we searched for the packets, return "accepted" (not ready);
        // otherwise return "gone" when the packets can no longer exist
        if (wasStoreAcquisitionReady && StoreAcquisitionFinder.get().isReady())
        {
            boolean isRequestTimeRangeDefined = !request.getTime().isUndefined();

            // For an internal gateway, the request is gone if its end time is at or before the
            // store's most recent time for the band. Without a time range, it is gone if its last
            // sequence number is below the last one in the most recent available range.
            if (m_bandServerGateway != null && m_bandServerGateway.isInternal())
            {
                if ((isRequestTimeRangeDefined && request.getEndTime() <= store.getMostRecentTime(request.getBandId())) ||
                    (!isRequestTimeRangeDefined && request.getLastSeqNo() < store.getMostRecentAvailableRange(request.getBandId()).getLastSeqNo()))
                    return 410;
            }
            else
            {
                if (isRequestTimeRangeDefined)
                {
                    // The request is gone if it ends at or before the oldest packet the gateway
                    // still holds.
                    if ((m_bandServerGateway != null) && request.getEndTime() <= m_bandServerGateway.getOldestPacketTime())
                        return 410;

                    // The request is gone if it ends at or before the band's permanent gap-filling
                    // start time.
                    if (request.getEndTime() <= GapFillingStartTimeTracker.getPermanentGapFillingStartTime(request.getBandId()))
                        return 410;
                    
                    // The request is gone if the store is already past its end and the gap expects
                    // no packets.
                    if ((request.getEndTime() <= store.getMostRecentTime(request.getBandId())) && (request.asGapRange().getExpectedNumPackets() <= 0))
                        return 410;
                }
            }                

            // If no rule above applies, the code passed to the constructor is returned (202 for
            // the gateway constructor).
            return m_returnCodeIfPacketsNotFound;
        }
        else
        {
            return 202;
        }
    }
}
