package ca.syberia.apollo.core.store;

import ca.syberia.field.NmxField;
import ca.syberia.io.SegmentAllocationException;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;

/**
 * An interface listing the methods available to query the store configuration
 * as well as open and close it.
 */
public interface StoreControl
{
    /**
     * With the 50 bands assumed by DefaultStoreControl, a store needs at least 150 segments.
     */
    static final int MIN_SEGMENTS_PER_BAND = 3;
    StoreConfiguration getStoreConfiguration();

    /**
     * Add a store event listener to the store control.  Listeners are
     * notified when a store event, such as opening, created or closing the store,
     * occurs.
     *
     * @param listener the listener
     */
    void addStoreEventListener(final StoreEventListener listener);

    /**
     * True only while an open is in progress, including while listeners are notified.
     */
    boolean isOpeningStore();

    void rebuildStore() throws Exception;

    /**
     * Get a current store file id if it exists. Returns the file id of the latest
     * modified store file. Returns the default new store file id if a store file
     * with that id was found, or if no store files were found in the specified
     * directory.
     *
     * @param dir the directory of the store
     * @return existing store file id in the given dir; default new store file id if not found.
     */
    String getStoreFileId(String dir);

    /**
     * Closes the store and opens it again.
     */
    void resetStore();

    /**
     * Retries opening the existing store configuration.  This method will
     * only be called after a first attempt at {@link #openStore(ProgressMonitor)
     * openning the Store} has failed with a {@link StoreException}.
     *
     * @throws IOException if the store could not be created 
     * @throws SegmentAllocationException 
     * @throws IllegalStateException if this method is called before trying to
     *         open the store for the first time.
     */
    void retryOpenStore()
        throws StoreException, IOException, SegmentAllocationException;

    /**
     * Opens or creates a Store with the configured location and size.  If the store
     * already exists, it will succeed as long as the current store is the existing
     * store.
     *
     * @param monitor the progress monitor. May be null for none.
     */
    Store openStore(ProgressMonitor monitor)
        throws IOException, StoreException, SegmentAllocationException;

    /**
     * Shuts down the default store and tells listeners.
     */
    void closeStore();

    /**
     * The value is in MB and the result is in bytes.
     */
    long getSize(NmxField value);

    /**
     * The result is in KB, or -1 when no valid segment size fits.
     */
    long getDefaultSegmentSizeForStoreSizeInKB(long sizeInMB);
    
    /**
     * Get the minimum store size required to store the minimum segment size
     * for the default number of bands the store supports.
     *
     * @return the minimum size of the store in MB.
     */
    long getMinimumStoreSizeInMB();

    /**
     * Gets the maximum amount space the com configured store directory
     * can use in bytes accounting for the extra space required by the logger.
     *
     * @param storeLocation the store location
     * @return the maximum amount of free space in bytes that the store can use
     */
    long getMaxSpaceAvailableToUse(NmxField storeLocation);

    /**
     * Get the amount of used space on the configured media.
     *
     * @return the used space as reported by the store
     */
    long getStoreUsedSpace();

    /**
     * Computes to see if the store size that was specified fits under the
     * amount of free space available.
     *
     * @return true if there is enough space, false if there is not.
     */
    boolean isEnoughSpaceForStore();

    /**
     * Gets the maximum amount of side, in bytes, that we think the Store
     * can possibly use.
     *
     * @return maximum size the store can use in bytes
     */
    long getMaximumSizeStoreCanUse();

    /**
     * Bytes to keep free on a disk of the given total size once the store is full.
     */
    long getExtraSpaceToLeaveWithFull(long totalSpace);

    /*
     * Includes check for minimum number of segments per band
     */
    boolean hasEnoughSegments(long storeSizeInKB, long desiredSegmentSize );
    
    /**
     * A relative location resolves against the working directory.
     */
    File getStoreDirectory(NmxField storeLocation);

    File getStoreDirectory();

    NmxField getStoreLocation(File storeDirectory);
        
    /**
     * The value is in MB and the result is in bytes.
     */
    long getVolumeSize(NmxField volumeSize);    
    
    /**
     * This is bands times MIN_SEGMENTS_PER_BAND.
     */
    int getMinimumNumberOfSegments();
}
