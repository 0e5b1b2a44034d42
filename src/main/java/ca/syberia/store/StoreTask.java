/*
 * Base for store jobs that each run on their own thread. run creates a progress monitor if none
 * was set, pauses the store and calls the subclass's doTask. Whatever the outcome, it then sets
 * progress to 100, unpauses the store, clears the store's task monitor and calls taskComplete.
 * Store, time range and band ids are set once in the constructor. Helpers here count segments,
 * check free space and reindex, all using the same range and band filter.
 */
package ca.syberia.store;

import ca.syberia.np.tokens.BandId;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Base class for tasks that run on a store.
 */
abstract class StoreTask extends Thread
{
    /**
     * Can be set through setMonitor before the thread starts; otherwise run creates one named
     * after the thread.
     */
    private ProgressMonitor m_monitor;
    /**
     * Null for several subclasses; it is handed unchanged to the manager's count, copy and reindex
     * calls.
     */
    private TimeRange m_range;
    /**
     * Null means no band list; getNumSegments and reindexStore branch on that.
     */
    private Collection m_bandIds;
    private NPStore m_store;



    //-----------------------------------------------------------------------------------------------
    public StoreTask(String name, NPStore store, TimeRange range, Collection bandIds)
    {
        super(name);
        setStore(store);
        setRange(range);
        setBandIds(bandIds);
    }


    //--------------------------------------------------------------------
    protected abstract void doTask() throws IOException;


    //--------------------------------------------------------------------
    protected void taskComplete()
    {
        // default does nothing
    }


    //--------------------------------------------------------------------
    protected void taskError()
    {
        // default does nothing
    }


    //-----------------------------------------------------------------------------------------------
    public void run()
    {
        if (getMonitor() == null)
        {
            setMonitor(new ProgressMonitor(getName()));
        }

        long startTime = System.currentTimeMillis();
        Log.info(this, 1, "Starting Task: " + getName());

        // The store's lock is held only while the pause flag is set, not for the whole task.
        synchronized (getStore())
        {
            getStore().setPaused(true);
        }

        try
        {
            doTask();
        }
        catch (Exception e)
        {
            // taskError runs first and the finally block then calls taskComplete, so a failing
            // task gets both callbacks.
            taskError();
            getMonitor().setException(e);
            Log.error(this, 3, "Error in task: " + getName(), e);
            // run() cannot throw checked exceptions, so the failure is rethrown as StoreException
            // and ends the thread; the cause is also kept on the monitor for callers that poll it.
            throw new StoreException("Error in task: " + getName(), e);
        }
        finally
        {
            getMonitor().setPercentDone(100);
            getStore().setPaused(false);
            // Clears the store's reference to this task's monitor once the task ends, whether it
            // succeeded or failed.
            getStore().setTaskMonitor(null);
            taskComplete();
            Log.info(this, 2,
                "Task complete in " + (System.currentTimeMillis() - startTime) + "ms");
        }
    }


    //-----------------------------------------------------------------------------------------------
    protected NPStore getStore()
    {
        return m_store;
    }

    //-----------------------------------------------------------------------------------------------
    private void setStore(NPStore store)
    {
        m_store = store;
    }


    //-----------------------------------------------------------------------------------------------
    protected Collection getBandIds()
    {
        return m_bandIds;
    }

    //-----------------------------------------------------------------------------------------------
    private void setBandIds(Collection bands)
    {
        m_bandIds = bands;
    }

    //-----------------------------------------------------------------------------------------------
    protected TimeRange getRange()
    {
        return m_range;
    }

    //-----------------------------------------------------------------------------------------------
    private void setRange(TimeRange range)
    {
        m_range = range;
    }

    //-----------------------------------------------------------------------------------------------
    protected ProgressMonitor getMonitor()
    {
        return m_monitor;
    }

    //-----------------------------------------------------------------------------------------------
    protected void setMonitor(ProgressMonitor monitor)
    {
        m_monitor = monitor;
    }

    //-----------------------------------------------------------------------------------------------
    protected void assertEnoughSegments(int numSegments)
    {
        int numFreeSegments = getStore().getAllocator().getNumFreeSegments();
        // Equal counts pass: 10 free segments satisfy a need of 10, while a need of 12 throws.
        if (numFreeSegments < numSegments)
        {
            throw new StoreException("Not enough free segments in " +
                    "destination: Have " + numFreeSegments + ", but need " + numSegments);
        }
    }

    //-----------------------------------------------------------------------------------------------
    protected int getNumSegments(NPStore store) throws IOException
    {
        int numSegments = 0;
        // With no band ids there is one count over the whole range; otherwise the per-band counts
        // are summed, so two bands with 3 and 5 segments give 8.
        if (getBandIds() == null)
        {
            numSegments = store.getManager().getNumUsedSegments(getRange());
        }
        else
        {
            Iterator bands = getBandIds().iterator();
            while (bands.hasNext())
            {
                numSegments += store.getManager().getNumUsedSegments((BandId)bands.next(), getRange());
            }
        }
        return numSegments;
    }


    //-----------------------------------------------------------------------------------------------
    protected long getSegmentSize(NPStore store)
    {
        return store.getAllocator().getSegmentSize();
    }


    //-----------------------------------------------------------------------------------------------
    protected void reindexStore(NPStore store, int startPercent, int endPercent)
    {
        if (getBandIds() == null)
        {
            // A null band id is passed to reindex when the task has no band list.
            store.getManager().reindex(new ProgressMonitor(getMonitor(),startPercent, endPercent), null);
        }
        else
        {
            Iterator bands = getBandIds().iterator();
            while (bands.hasNext())
            {
                // Each band gets a fresh monitor over the same percent window, so progress
                // restarts within that window for every band.
                store.getManager().reindex(new ProgressMonitor(getMonitor(),startPercent, endPercent),
                        (BandId)bands.next());
            }
        }
    }
}
