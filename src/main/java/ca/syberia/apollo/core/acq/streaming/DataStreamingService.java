/*
 * Contract for a streaming service that observes packets and can pause or resume streaming and its
 * retransmit handler. It reloads its configuration on demand and reports its queue and
 * critical-service status.
 */
package ca.syberia.apollo.core.acq.streaming;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.status.StatusMessages;
import ca.syberia.apollo.core.util.templatedservices.TemplatedService;
import ca.syberia.packet.nc.NcPacketObserver;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.criticalservice.CriticalService;
import ca.syberia.util.criticalservice.QueueService;

public interface DataStreamingService extends TemplatedService, QueueService, CriticalService, NpPacketObserver, NcPacketObserver {

   void pauseReTxRequestHandler();

   void unpauseReTxRequestHandler();

   void registerAsAllDataObserver(final DataMonitor dataMonitor);

   void removeFromAllDataObserver(final DataMonitor dataMonitor);

   void pauseStreamingAndReTxProcessing();

   /**
    * AbstractStreamingService implements this by unpausing the packet sender, if one exists, and
    * then the retransmit handler.
    */
   void resumeStreamingAndReTxProcessing();

   boolean isStreamingEnabled();

   /**
    * Called by the observers that AbstractStreamingFactory builds, on every resource change.
    */
   void updateConfiguration();

   StreamingResourceHelper getResourceHelper();

    // number of packets sent on the secondary queue
    long getSecondaryPacketsSent();

    StatusMessages getMessages();

}
