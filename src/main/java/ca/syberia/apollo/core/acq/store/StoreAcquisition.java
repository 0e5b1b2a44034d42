package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandDiscovery;
import ca.syberia.apollo.core.acq.InternalPacketProcessingObserver;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.filter.AddressableNpPacketFilter;
import ca.syberia.apollo.core.acq.internal.InternalPacketGenerator;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;
import ca.syberia.util.Time;
import ca.syberia.util.criticalservice.QueueService;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.util.Map;

/**
 * The single implementation is obtained through StoreAcquisitionFinder.
 */
public interface StoreAcquisition extends StoreAvailabilityMonitor, StoreEventListener, BandDiscovery, NpDataBlockObserver, InternalPacketProcessingObserver,
        QueueService
{
	String DEFAULT_FILE_STORAGE_FILE_NAME = "tempStorageOfPackets";
    
    /**
     * The default backfill is 20 seconds, expressed in milliseconds.
     */
    long DEFAULT_BACKFILL_TIME = Time.secondsToMillis(20);
    /**
     * A backfill of 0 milliseconds means no backfill.
     */
    long NO_BACKFILL = 0;

    void start();

    void stop();
    
    void addNextNpPacketFilter(AddressableNpPacketFilter nextNpPacketFilter);
    
    boolean isFlushSucceeded();
    
    void clearBandAcquistionMap();

    void flush(ProgressMonitor monitor);

    boolean validStore();

    void setDirectoryOfFileStorage(File directoryOfFileStorage);

    /**
     * delete all the packets that are being stored in files
     */
    void deleteFileStorageOfPackets();

    /** 
     * @param millisToWait - maximum number of milliseconds to wait before returning.
     * @return - true if all packets are processed
     *           false if waiting ended because a timeout occurred
     */
    boolean waitForAllPacketsToBeProcessed(long millisToWait);

    void shutdown(InternalPacketGenerator internalPacketGenerator, long shutdownTimeout);

    /**
     * @param bDoGapRequets
     *            - true to make gap requests, else false
     */
    void setDoGapRequests(boolean bDoGapRequets);

    boolean isReady();

    MetadataGapFinder getMetadataGapFinder();
    
    /**
     * Called with the gap from a retransmit response and that response's HTTP status code.
     */
    void processRetransmitResult(BandId bandId, GapRange gap, int httpStatusCode);
    
    public Map<String, Map<String, String>> getStatistics();
}
