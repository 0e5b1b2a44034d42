/*
 * Combines store availability monitoring, store events, band discovery and data-block observation
 * with operations for file storage of packets, flushing, periodic processing, gap requests and
 * shutdown.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.BandDiscovery;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.apollo.core.acq.SohControllerPacketSource;
import ca.syberia.apollo.core.store.StoreEventListener;

public interface StoreAcquisition
    extends StoreAvailabilityMonitor,
        StoreEventListener,
        BandDiscovery,
        NpDataBlockObserver {

    public static final String DEFAULT_FILE_STORAGE_FILE_NAME = "tempStorageOfPackets";

    public abstract boolean isFlushSucceeded();

    public abstract void clearBandAcquistionMap();

    public abstract void periodicProcessing();

    public abstract boolean validStore();

    public abstract void setDirectoryOfFileStorage(String fileName);

    public abstract void deleteFileStorageOfPackets();

    public abstract void shutdown(SohControllerPacketSource aSource);

    public abstract void setDoGapRequests(boolean requests);
}
