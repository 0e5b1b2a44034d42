/*
 * Changes a store's size in either direction through NPStore.setSize. doTask flushes the store and
 * returns early when the size is unchanged; otherwise it grows or shrinks by comparing against the
 * current size. Growing only checks the new size against the allocator's maximum. Shrinking first
 * frees the oldest segments that will not fit, then defragments, then sets the size. Freeing takes
 * progress from 2 to 37 percent and defragmenting takes 37 to 98.
 */
package ca.syberia.store;

import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;

public class StoreResizer extends StoreTask
{
	private long m_newSize;
	/**
	 * Passed along with the new size to NPStore.setSize for both growing and shrinking.
	 */
	private long m_volumeSize;

    //--------------------------------------------------------------------
    public StoreResizer(NPStore store, long newSize, long volumeSize)
    {
        super("Resizer", store, null, null);
        m_newSize = newSize;
        m_volumeSize = volumeSize;
    }

    //--------------------------------------------------------------------
    protected void doTask() throws IOException
    {
        getStore().flush();

        long currentStoreSize = getStore().getSize();
        if (Log.isInfo())
        {
            Log.info(this, 707,
                    "Resizing store from " + currentStoreSize + " to " + getNewSize());
        }

        if (getNewSize() == currentStoreSize)
        {
            // Returns before the final flush; StoreTask.run still sets progress to 100 afterwards.
            return;
        }

        if (getNewSize() < currentStoreSize)
        {
            shrinkStore();
        }
        else
        {
            growStore();
        }
        
        getStore().flush();
    }

    //--------------------------------------------------------------------
    private void growStore() throws IOException
    {
        Log.info(this, 700, "Growing the Store...");
        if (Log.isDebug())
        {
            Log.debug(this, 708, "Growing - segSize: " +
                    getStore().getAllocator().getSegmentSize() + ", volSize: " +
                    getVolumeSize() + ", maxSize: " + 
                    getStore().getAllocator().getMaximumSize());
        }

        // The size is rejected before anything changes, so an oversized request leaves the store
        // as it was.
        if (getNewSize() > getStore().getAllocator().getMaximumSize())
        {
            throw new IOException("New store size too big! (" + getNewSize() + " > " +
                    getStore().getAllocator().getMaximumSize() + ")");
        }

        getStore().setSize(getNewSize(), getVolumeSize());

        if (Log.isInfo())
        {
            Log.info(this, 701,
                "Store is now " + getStore().getAllocator().getNumSegments() +
                    " segments (" + getStore().getAllocator().getSegmentSize() + "B each)");
        }
    }

    //--------------------------------------------------------------------
    private void shrinkStore() throws IOException
    {
        Log.info(this, 702, "Shrinking the Store...");

        // Target segment count, derived by the allocator from the new byte size.
        int newNumSegments =
                getStore().getAllocator().calculateNumSegments(getNewSize());

        if (Log.isDebug())
        {
            Log.debug(this, 708, "Shrinking - segSize: " +
                    getStore().getAllocator().getSegmentSize() + ", numFree: " +
                    getStore().getAllocator().getNumFreeSegments() + ", currentNum: " +
                    getStore().getAllocator().getNumSegments());

        }
        // Old segments are freed only when the used segment count exceeds the target segment
        // count, and then only as many as do not fit. The store is always defragmented, so that
        // no used segment lies beyond the target when the size is set.
        int numUsedSegments = getStore().getNumUsedSegments();
        if (numUsedSegments > newNumSegments)
        {
            int taskPercentage = 33;
            // For example, shrinking a store with 100 used segments to 60 frees the 40 oldest.
            int numSegmentsToDelete = numUsedSegments - newNumSegments;

            if (Log.isVerbose())
            {
                Log.verbose(this, 704,
                    "Deleting " + numSegmentsToDelete + " segments.");
            }

            // 33 + 2 gives 35 points, so freeing ends at 2 + 35 = 37 percent, which is where the
            // defragment monitor's window begins.
            freeSegments(numSegmentsToDelete, taskPercentage + 2);
        }

        getStore().getManager().defragment(
                new ProgressMonitor(getMonitor(), 37, 98));

        getStore().setSize(getNewSize(), getVolumeSize());

        if (Log.isInfo())
        {
            Log.info(this, 703,
                "Store is now " + getStore().getAllocator().getNumSegments() +
                    " segments (" + getStore().getAllocator().getSegmentSize() + "B each)");
        }
    }


    //---------------------------------------------------------------------------------------
    private void freeSegments(int num, int taskPercentage) throws IOException
    {
        // num is at least 1 here, because the caller frees only when used segments exceed the
        // target. For example, 10 segments over 35 points gives 3.5 each, starting from 2, so
        // progress reads 5, 9, 12 and so on, reaching 37 after the last segment.
        float percentPerSegment = (float) taskPercentage / num;
        float percentDone = 2;

        for (int i=0; i<num; i++)
        {
            getStore().getManager().freeOldestSegment();
            percentDone += percentPerSegment;
            getMonitor().setPercentDone((int)percentDone);
        }
    }


    //---------------------------------------------------------------------------------------
    private long getNewSize()
    {
        return m_newSize;
    }

    private long getVolumeSize()
    {
        return m_volumeSize;
    }
}
