/*
 * Copies segments from a second store into the destination store and then reindexes the
 * destination. The source is opened and paused in the constructor. doTask first checks that both
 * stores use the same segment size and that the destination has enough free segments. It then
 * copies within the task's time range and band ids over progress 0 to 50, reindexes over 50 to
 * 100, and closes the source in the finally block.
 */
package ca.syberia.store;

import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;

/**
 * The StoreMerger copies the segments of another source store into the current store and then reindexes the
 * current store.
 */
class StoreMerger extends StoreTask
{
    private NPStore m_source;


    //--------------------------------------------------------------------
    StoreMerger(String sourceDir, String sourceFileId, NPStore destination, TimeRange range, Collection bandIds)
    {
        super("Merge", destination, range, bandIds);
        // Runs after super, so getStore() is already set. A failure here throws StoreException out
        // of the constructor.
        openSourceStore(sourceDir, sourceFileId);

    }


    //--------------------------------------------------------------------
    protected void doTask() throws IOException
    {
        long segmentSize = getSegmentSize(getSource());
        long destSegmentSize = getSegmentSize(getStore());
        // A mismatch aborts before any copy or reindex takes place.
        if (segmentSize != destSegmentSize)
        {
            throw new StoreException("Different segment sizes: src is " + segmentSize + " dest is " + destSegmentSize);
        }

        // Counted on the source with the task's range and band ids, the same filter that the copy
        // receives.
        int numSegmentsToCopy = getNumSegments(getSource());

        assertEnoughSegments(numSegmentsToCopy);

        try
        {
            getStore().getManager().copySegmentsFrom(
                    new ProgressMonitor(getMonitor(),0,50),
                    getSource().getManager(),
                    getRange(),
                    getBandIds());

            // Unpauses the source once the copy is done and before the destination is reindexed.
            getSource().setPaused(false);

            reindexStore(getStore(),50,100);
        }
        finally
        {
            // Reached whether or not the copy and the reindex succeed.
            getSource().setPaused(false);
            getSource().close();
        }
    }


    //--------------------------------------------------------------------
    private NPStore getSource()
    {
        return m_source;
    }


    //--------------------------------------------------------------------
    private void openSourceStore(String dir, String fileId)
    {
        // This check sits outside the try, so its StoreException reaches the caller unwrapped.
        if (!NPStore.exists(dir, fileId))
        {
            throw new StoreException("No Store exists in " + dir);
        }

        try
        {
            m_source = new NPStore(dir, fileId, getStore().getMetaManager());
            // A store that is not ready is closed before the throw, and the catch below wraps that
            // exception as "Could not open source Store".
            if (!m_source.isReady())
            {
                m_source.close();
                throw new StoreException("Source store not ready");
            }
            // The source stays paused from here until doTask unpauses it.
            m_source.setPaused(true);
        }
        catch (Exception e)
        {
            throw new StoreException("Could not open source Store", e);
        }
    }
}
