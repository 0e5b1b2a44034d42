/*
 * A store acquisition that does all its work on the caller's thread. Each packet is processed and
 * counted at once, and each completed block is flushed at once. Because nothing is queued, the
 * waiting, queue-size and discard queries return fixed values, and start and stop do nothing.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.files.FileDeletionManager;

public class SynchronousStoreAcquisition extends AbstractStoreAcquisition
{
    /**
     * Counts only packets that reach doProcessPacket. The count is raised after processPacketNow
     * returns, so a packet that throws NPException is not counted.
     */
    private int m_numPacketsProcessed;

    public SynchronousStoreAcquisition(GapFillingStartTimeInitStrategy gapFillingStartTimeInitStrategy, FileDeletionManager fileDeletionManager)
    {
        super(gapFillingStartTimeInitStrategy, fileDeletionManager);
    }

    public SynchronousStoreAcquisition(GapFillingStartTimeInitStrategy gapFillingStartTimeInitStrategy, int flushDataAmount, FileDeletionManager fileDeletionManager)
    {
        super(gapFillingStartTimeInitStrategy, flushDataAmount, fileDeletionManager);
    }

    public SynchronousStoreAcquisition(GapFillingStartTimeInitStrategy gapFillingStartTimeInitStrategy, FlushingStrategy fs, FileDeletionManager fileDeletionManager)
    {
        super(gapFillingStartTimeInitStrategy, fs, fileDeletionManager);
    }

    @Override
	public void start()
    {
    }

    @Override
	public void stop()
    {
    }

    @Override
    public void doProcessPacket(AddressableNPPacket packet) throws NPException
    {
        processPacketNow(packet, false);
        m_numPacketsProcessed++;
    }

    /**
     * Flushes as soon as a block is complete.
     */
    @Override
    protected void doBlockComplete()
    {
        flushNow(); 
    }

    @Override
    public boolean waitForAllPacketsToBeProcessed(long millisToWait)
    {
        // Returns true at once, because nothing is ever waiting.
        return true;
    }

    @Override
    public int getNumPacketsWaitingToBeProcessed()
    {
        return 0;
    }

    public int getPercentQueueFull()
    {
        return 0;
    }

    public int getTotalDiscardCount()
    {
        return 0;
    }
    
    public int getNumPacketsProcessed()
    {
        return m_numPacketsProcessed;
    }
}
