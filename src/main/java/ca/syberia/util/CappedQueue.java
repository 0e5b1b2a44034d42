package ca.syberia.util;

/**
 * A queue with a maximum size.  A put into a full queue either drops the
 * item (putAndDropIfFull) or waits for room, asking an observer after each
 * wait whether to keep trying (put).
 */
public class CappedQueue<T> extends QueueImpl<T>
{
    private final int m_capacity;
    private final CappedQueueObserver<T> m_defaultObserver;
    private final long m_maxWaitMillis;

    /**
     * @param capacity         the most items held at once
     * @param defaultObserver  observer for put(T); null to give up when a wait finds no room
     * @param maxWaitMillis    length of each wait for room
     */
    public CappedQueue(int capacity, CappedQueueObserver<T> defaultObserver, long maxWaitMillis)
    {
        m_capacity = capacity;
        m_defaultObserver = defaultObserver;
        m_maxWaitMillis = maxWaitMillis;
    }

    public synchronized boolean isFull()
    {
        return size() >= m_capacity;
    }

    /**
     * Adds the item, waiting for room as the default observer decides.
     */
    public int put(T obj)
    {
        return put(obj, m_defaultObserver);
    }

    /**
     * Adds the item if there is room.
     * @return 1 if added, 0 if dropped
     */
    public synchronized int putAndDropIfFull(T obj)
    {
        if (isFull())
            return 0;
        return super.put(obj);
    }

    /**
     * Adds the item, waiting while the queue is full.  After each wait that
     * finds no room the observer is asked whether to try again; without an
     * observer the item is dropped.
     * @return 1 if added, 0 if given up
     */
    public synchronized int put(T obj, CappedQueueObserver<T> observer)
    {
        int attempts = 0;
        while (isFull())
        {
            attempts++;
            try
            {
                wait(m_maxWaitMillis);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return 0;
            }
            if (!isFull())
                break;
            if (observer == null || observer.putWaiting(obj, attempts) != CappedQueueObserver.OnPutFailure.TRY_AGAIN)
                return 0;
        }
        int put = super.put(obj);
        if (attempts > 0 && observer != null)
            observer.putSucceededAfterWait(obj, attempts);
        return put;
    }

    /**
     * Takes the first item and wakes a put waiting for room.
     */
    public synchronized T get() throws InterruptedException
    {
        T item = super.get();
        notifyAll();
        return item;
    }

    public synchronized T get(int timeoutMillis) throws InterruptedException
    {
        T item = super.get(timeoutMillis);
        notifyAll();
        return item;
    }

    public synchronized void clear()
    {
        super.clear();
        notifyAll();
    }

    /**
     * Told about puts that have to wait for room.
     */
    public interface CappedQueueObserver<T>
    {
        enum OnPutFailure
        {
            TRY_AGAIN,
            STOP
        }

        /**
         * A put has waited attemptNumber times without finding room.
         * @return whether to wait again
         */
        OnPutFailure putWaiting(T item, int attemptNumber);

        /**
         * A put that had to wait has added its item.
         */
        void putSucceededAfterWait(T item, int attempts);
    }
}
