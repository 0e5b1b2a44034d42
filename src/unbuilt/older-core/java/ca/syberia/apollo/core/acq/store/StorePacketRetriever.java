/*
 * Answers a retransmit request from the default store instead of over the network. It limits the
 * handler to the requested band, asks the store for the sequence range and time, and returns an
 * HTTP status. The result is GONE only when nothing was delivered, the store is ready, a gateway
 * was given and the request ends no later than the gateway's oldest packet. Otherwise it is
 * ACCEPTED. GONE is the code that GapFillingStartTimeTracker.processRetransmitResult acts on.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.PacketRetriever;
import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.net.HttpURLConnection;

public class StorePacketRetriever implements PacketRetriever {

    private final BandServerGateway m_bandServerGateway;
    public StorePacketRetriever(BandServerGateway bandServerGateway) {
        m_bandServerGateway = bandServerGateway;
    }

    public int handleRetransmitRequest(
        DataRequest request,
        NPPacketHandler packetHandler,
        ProgressMonitor monitor)
        throws IOException {
        packetHandler.clearBands();
        packetHandler.addBandId(request.getBandId());

        int httpStatusCode = HttpURLConnection.HTTP_ACCEPTED;
        // Compared after the query to tell whether the store delivered any packet; the handler's
        // counter is cumulative, so only the difference matters.
        int originalNumPacketsProcessed = packetHandler.getNumPacketsProcessed();

        // The upper bound passed is lastSeqNo + 1, so a request for 10 to 20 is passed as 10 and
        // 21.
        try {
            ((StoreLocator)GlobalServiceLocator.getServiceLocator()).getStoreRegistry()
                .getDefaultStore().getUsingSequenceAndTime(
                    packetHandler,
                    new SequenceRange(
                        request.getFirstSeqNo(),
                        request.getLastSeqNo() + 1),
                    request.getTime());
        } catch (StoreException e) {
            return httpStatusCode ; // store not accessible, the request may be retried later
        } 
        if (originalNumPacketsProcessed == packetHandler.getNumPacketsProcessed()) {
            if (StoreReady.is() && m_bandServerGateway != null){
                //The store is accessible but no packet has been returned
                if (request.getEndTime() <= this.m_bandServerGateway.getOldestPacketTime()) {
                    
                    httpStatusCode = HttpURLConnection.HTTP_GONE;
                }
            }
        } 
        
        return httpStatusCode;
    }

}
