/*
 * Keeps a bounded map of partly received blocks keyed by BlockId, so fragments of the same block
 * share one FragmentedBlockData. getFragmentedBlock looks up the fragment's block and, on a miss,
 * builds one from the fragment and the sender's address and port. When 100 blocks are held it
 * first purges stale ones, and if none were freed the new block is dropped and null is returned.
 * The first lookup starts a daemon timer that purges stale blocks once per time-to-live, and
 * changing the time-to-live restarts it. The map itself is guarded by m_mutex.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BlockServiceImpl implements BlockService
{
    /**
     * At 100 held blocks a new block triggers a purge, and it is discarded if no room is freed.
     */
    private static final int MAX_NUM_BLOCK_STORED = 100;
    private final Map<BlockId,FragmentedBlockData> m_blockIdToBlocks = new HashMap<BlockId,FragmentedBlockData>();
    private Timer m_blockRemoverTimer;
    private final Object m_mutex = new Object();
    private boolean m_timerStarted = false;
    /**
     * In milliseconds; used both as the age limit passed to isStaleOrBad and as the purge timer's
     * delay and period.
     */
    private long m_timeToLive;

    //blockTimeToLive in milliseconds
    protected BlockServiceImpl(long blockTimeToLive)
    {
        m_timeToLive = blockTimeToLive;
    }

    public synchronized FragmentedBlockData getFragmentedBlock(NtFragment ntFragment, InetAddress ipAddress, int port)
    {
        //get block for the ntFragment
        FragmentedBlockData block = getBlock(ntFragment);

        if (block == null)
        {
            block = createBlock(ntFragment, ipAddress, port);

            if (isMapFull())
            {
                removeStaleBlockData();
            }

            // addBlock checks the cap again, so when the purge removed nothing the caller gets
            // null and this fragment has no block.
            if (!addBlock(block.getBlockId(), block))
            {
                return null;
            }
        }

        return block;
    }

    private FragmentedBlockData getBlock(NtFragment ntFragment)
    {
        // The purge timer starts lazily on the first lookup; the constructor starts no thread.
        if(!m_timerStarted)
        {
            startTimer();
        }
        synchronized (m_mutex)
        {
            return m_blockIdToBlocks.get(ntFragment.getBlockId());
        }
    }

    //Put the FragmentedBlockData into the block map
    private boolean addBlock(BlockId blockId, FragmentedBlockData block)
    {
        if (!isMapFull())
        {
            synchronized (m_mutex)
            {
                m_blockIdToBlocks.put(blockId, block);
            }

            return true;
        }

        //block buffer is full
        Log.warning(this, 2, "Block buffer is full; Discard block " + blockId);
        return false;
    }

    private FragmentedBlockData createBlock(NtFragment ntFragment, InetAddress address, int port)
    {
        return new FragmentedBlockData(ntFragment.getBlockId(), ntFragment.getTotalSeq(), ntFragment.hasCRC(), address, port);
    }

    protected Collection<FragmentedBlockData> getBlocks()
    {
        synchronized (m_mutex)
        {
            // A copy is returned, so callers can iterate and remove entries without holding
            // m_mutex while they do.
            Collection<FragmentedBlockData> blocks = new ArrayList<FragmentedBlockData>(m_blockIdToBlocks.size());

            blocks.addAll(m_blockIdToBlocks.values());

            return blocks;
        }
    }

    public void removeDataBlock(BlockId key)
    {
        synchronized (m_mutex)
        {
            m_blockIdToBlocks.remove(key);
        }
    }

    protected boolean isMapFull()
    {
        if (m_blockIdToBlocks.size() >= MAX_NUM_BLOCK_STORED)
        {
            return true;
        }

        return false;
    }

    protected void removeStaleBlockData()
    {
        Collection<FragmentedBlockData> blocks = getBlocks();

        Iterator<FragmentedBlockData> it = blocks.iterator();

        while (it.hasNext())
        {
            FragmentedBlockData block = it.next();

            // Each removal goes through removeDataBlock, which takes m_mutex per key; it.remove()
            // only drops the entry from the copy.
            if (block.isStaleOrBad(this.getMaxWaitingTime()))
            {
                BlockId blockId = block.getBlockId();
                removeDataBlock(blockId);
                it.remove();

                Log.verbose(this, 1, "BlockData with BlockId " + blockId.toString() + " removed from block buffer due to timeout");
            }
        }
    }

    class RemoveStaleBlockDataTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            removeStaleBlockData();
        }
    }

    public void startTimer()
    {
        if (!isTimerStarted())
        {
            cancelTimer();

            // Daemon thread, so it does not keep the JVM alive; the first purge runs one full
            // time-to-live after start, then repeats at that period.
            m_blockRemoverTimer = new Timer("NtBlockRemover", true);

            m_blockRemoverTimer.schedule(new RemoveStaleBlockDataTimerTask(), getMaxWaitingTime(), getMaxWaitingTime());

            m_timerStarted = true;
        }
    }

    public void restartTimer()
    {
        cancelTimer();

        startTimer();
    }

    public boolean isTimerStarted()
    {
        return m_timerStarted;
    }

    public void cancelTimer()
    {
        if (m_blockRemoverTimer != null)
        {
            m_blockRemoverTimer.cancel();

            m_blockRemoverTimer = null;

            m_timerStarted = false;
        }
    }

    public long getMaxWaitingTime()
    {
        return m_timeToLive;
    }

    public void setMaxWaitingTime(long newMaxWaitingTime)
    {
        if (getMaxWaitingTime() != newMaxWaitingTime)
        {
            // Zero, negative or unchanged values are ignored and the timer is left alone. For
            // example, going from 30000 to 5000 cancels the timer, and the new one first purges
            // after 5000 ms.
            if (newMaxWaitingTime > 0)
            {
                m_timeToLive = newMaxWaitingTime;

                restartTimer();
            }
        }
    }
}
