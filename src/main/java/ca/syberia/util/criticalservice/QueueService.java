package ca.syberia.util.criticalservice;

/**
 * A service that queues work, and can tell how full its queue is.
 */
public interface QueueService
{
    int getNumPacketsWaitingToBeProcessed();

    /**
     * How full the queue is, 0 to 100.
     */
    int getPercentQueueFull();

    /**
     * Number of items discarded because the queue was full.
     */
    int getTotalDiscardCount();
}
