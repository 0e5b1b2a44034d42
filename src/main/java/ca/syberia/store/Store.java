package ca.syberia.store;

import ca.syberia.field.BandId;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Map;

/**
 * A local store that packets are written to as well as read from.
 */
public interface Store extends LocalRetrievalStore
{
    /**
     * Adds a packet to the store.
     *
     * @return false if the store already held the packet and dropped it.
     */
    boolean put(NPPacket packet) throws IOException, StoreException;

    /**
     * Writes everything buffered to the files.
     *
     * @return the number of packets put since the previous flush.
     */
    int flush() throws IOException, StoreException;

    /**
     * Writes everything buffered to the files, reporting to the monitor, which is done at the end.
     */
    void flush(ProgressMonitor monitor) throws IOException, StoreException;

    /**
     * Closes the store and stops its background work for good.
     */
    void shutdown();

    boolean isClosed();

    /**
     * Deletes the store's files.
     */
    void delete() throws IOException, StoreException;

    /**
     * Starts writing the store's files, as one store file, to the stream in the background; the
     * monitor follows it and gets the number of bytes written as its result "numBytes".
     */
    ProgressMonitor startStreamingStore(ProgressMonitor monitor, VolumeFileOutputStream stream) throws StoreException;

    /**
     * Waits until the store's background task (reindex, resize ...) has ended.
     */
    void waitForTaskCompletion();

    // ------------------------------------------------------------------ reindexing

    ProgressMonitor startReindex() throws StoreException;

    ProgressMonitor getReindexMonitor();

    boolean isReindexInProgress();

    int getReindexPercentLeft();

    /**
     * How many times the store has been reindexed since it was created.
     */
    int getReindexCount();

    // ------------------------------------------------------------------ space and time

    /**
     * The size the store may grow to, in bytes.
     */
    long getSize();

    long getUsedSpace();

    /**
     * Nanoseconds of data the free space is expected to hold at the current rate.
     */
    long getEstimatedTimeRemaining();

    /**
     * Average number of minutes of data held per band, over the bands the filter accepts.
     */
    long getAverageMinutesPerBand(BandFilter filter);

    /**
     * When the store was created, in milliseconds since the epoch.
     */
    long getCreationTime();

    /**
     * The oldest time of the band still held in memory, or 0 when none is.
     */
    long getOldestCachedTime(BandId band);

    ActivityMonitor getActivityMonitor();

    /**
     * Named counters describing the store's work so far, by section.
     */
    Map<String, Map<String, String>> getStatistics();

    // ------------------------------------------------------------------ listeners

    void registerStoreListener(StoreListener listener);

    void removeStoreListener(StoreListener listener);

    /**
     * Registers a listener for packet notifications (packets added or deleted).
     */
    void registerObjectListener(StoreListener listener);

    void removeObjectListener(StoreListener listener);
}
