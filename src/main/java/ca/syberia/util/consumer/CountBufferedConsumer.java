package ca.syberia.util.consumer;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Queue;
import ca.syberia.util.QueueImpl;
import ca.syberia.util.Runner;

/**
 * Queues objects and deals with them on its own thread, one at a time in
 * the order they came (process()).  The queue holds at most a number of
 * objects; what does not fit is discarded and counted.
 * <p>
 * The thread calls open() first, then takes objects until stopped, then
 * calls close() and completed().  About once per tick interval, when no
 * object is waiting, it calls tick().  While processing, the watchdog
 * timeout of the {@link Runner} applies; it is renewed before each object.
 * The consumer can be paused, and waitForDone() waits until everything
 * queued has been dealt with.
 */
public abstract class CountBufferedConsumer<T> extends Runner
{
    /**
     * Queue length when none is given.
     */
    public static final int DEFAULT_QUEUE_LENGTH = 1000;
    private static final int DEFAULT_GET_TIMEOUT_MILLIS = 1000;
    private static final int DEFAULT_TICK_INTERVAL_MILLIS = 1000;
    /**
     * Longest single wait in waitForDone, so a thread that dies is noticed.
     */
    private static final long DONE_CHECK_MILLIS = 500;

    private volatile Queue<T> m_queue;
    private final int m_maxQueueLength;
    /**
     * Room taken in the queue, as counted by sizeOf().
     */
    private long m_used;
    private volatile boolean m_processing;
    private volatile boolean m_paused;
    private volatile int m_totalDiscardCount;
    private volatile int m_objectsProcessed;
    /**
     * Lock for the room count and for waiting until done.
     */
    private final Object m_doneLock = new Object();

    public CountBufferedConsumer(String name)
    {
        this(name, DEFAULT_QUEUE_LENGTH);
    }

    /**
     * @param maxQueueLength the most objects waiting at once; 0 or less for no limit
     */
    public CountBufferedConsumer(String name, int maxQueueLength)
    {
        this(name, new QueueImpl<T>(), maxQueueLength);
    }

    /**
     * A consumer that takes its objects from the given queue, which may
     * already hold some.
     */
    public CountBufferedConsumer(String name, Queue<T> queue, int maxQueueLength)
    {
        super(name);
        m_queue = queue;
        m_maxQueueLength = maxQueueLength;
        m_used = queue.size();
    }

    /**
     * Room one object takes in the queue: 1 here, so the limit is a count.
     */
    protected long sizeOf(T obj)
    {
        return 1;
    }

    /**
     * The limit on the room taken; 0 or less for none.
     */
    public int getMaxQueueLength()
    {
        return m_maxQueueLength;
    }

    /**
     * True when the object does not fit in the queue; it is then counted as discarded.
     */
    protected boolean willNotFitAndShouldBeDiscarded(T obj)
    {
        synchronized (m_doneLock)
        {
            if (m_maxQueueLength > 0 && m_used + sizeOf(obj) > m_maxQueueLength)
            {
                m_totalDiscardCount++;
                return true;
            }
            return false;
        }
    }

    /**
     * Queues the object unless it does not fit.
     * @return false if it was discarded
     */
    protected boolean append(T obj)
    {
        synchronized (m_doneLock)
        {
            if (willNotFitAndShouldBeDiscarded(obj))
                return false;
            m_used += sizeOf(obj);
        }
        getQueue().put(obj);
        return true;
    }

    private Queue<T> getQueue()
    {
        return m_queue;
    }

    /**
     * Hands the queue, with the objects still in it, to another consumer;
     * this one goes on with a new, empty queue.
     */
    public synchronized Queue<T> giveQueue()
    {
        Queue<T> queue = m_queue;
        m_queue = new QueueImpl<T>();
        synchronized (m_doneLock)
        {
            m_used = 0;
        }
        queue.interruptGet();
        return queue;
    }

    /**
     * Takes objects from the given queue from now on; the objects still
     * waiting in the old queue are moved to it.
     */
    protected synchronized void replaceQueue(Queue<T> queue)
    {
        Queue<T> old = m_queue;
        m_queue = queue;
        try
        {
            T obj;
            while ((obj = old.get(0)) != null)
                queue.put(obj);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        old.interruptGet();
    }

    /**
     * True if an equal object is waiting.
     */
    protected boolean doesQContain(T obj)
    {
        return getQueue().contains(obj);
    }

    /**
     * Removes the waiting objects that the filter selects.
     */
    protected void removeFromQueueIf(final Queue.ItemFilter<T> filter)
    {
        // Room is counted by sizeOf(), so the removed objects' room is summed as they go.
        final long[] removed = new long[1];
        getQueue().removeIf(new Queue.ItemFilter<T>()
        {
            public boolean selectItem(T item)
            {
                if (!filter.selectItem(item))
                    return false;
                removed[0] += sizeOf(item);
                return true;
            }
        });
        synchronized (m_doneLock)
        {
            m_used = Math.max(0, m_used - removed[0]);
            m_doneLock.notifyAll();
        }
    }

    /**
     * Number of objects waiting.
     */
    public int getQsize()
    {
        return getQueue().size();
    }

    /**
     * Number of objects waiting.
     */
    public int getNumObjects()
    {
        return getQsize();
    }

    /**
     * Percent of the queue's room in use, 0 without a limit.
     */
    public int getPercentUsed()
    {
        if (m_maxQueueLength <= 0)
            return 0;
        synchronized (m_doneLock)
        {
            return (int)((100 * m_used) / m_maxQueueLength);
        }
    }

    /**
     * Number of objects discarded because the queue was full.
     */
    public int getTotalDiscardCount()
    {
        return m_totalDiscardCount;
    }

    /**
     * Number of objects processed so far.
     */
    public int getObjectsProcessed()
    {
        return m_objectsProcessed;
    }

    public boolean isStayAlive()
    {
        return stayAlive;
    }

    /**
     * Longest wait for the next object, in milliseconds.
     */
    protected int getGetTimeout()
    {
        return DEFAULT_GET_TIMEOUT_MILLIS;
    }

    /**
     * Time between ticks, in milliseconds.
     */
    protected int getTickInterval()
    {
        return DEFAULT_TICK_INTERVAL_MILLIS;
    }

    /**
     * Whether tick() is also called while objects keep coming; otherwise
     * only when none is waiting.
     */
    protected boolean isTickingWhenBusy()
    {
        return false;
    }

    public void run()
    {
        open();
        try
        {
            long lastTickMark = MonotonicTime.mark();
            while (stayAlive)
            {
                waitWhilePaused();
                touchWatchdog();
                T obj;
                try
                {
                    obj = getQueue().get(getGetTimeout());
                }
                catch (InterruptedException e)
                {
                    obj = null;
                }
                if (obj != null)
                    processOne(obj);
                if ((obj == null || isTickingWhenBusy()) &&
                    MonotonicTime.elapsedMillis(lastTickMark) >= getTickInterval())
                {
                    lastTickMark = MonotonicTime.mark();
                    tick();
                }
            }
        }
        finally
        {
            try
            {
                close();
            }
            finally
            {
                completed();
            }
        }
    }

    private void processOne(T obj)
    {
        m_processing = true;
        try
        {
            process(obj);
        }
        catch (RuntimeException e)
        {
            Log.error(this, 0, getName() + " could not process " + obj, e);
        }
        finally
        {
            synchronized (m_doneLock)
            {
                m_used = Math.max(0, m_used - sizeOf(obj));
                m_processing = false;
                m_objectsProcessed++;
                m_doneLock.notifyAll();
            }
        }
    }

    /**
     * Deals with one object, on the consumer's thread.
     */
    protected abstract void process(T obj);

    /**
     * Called on the consumer's thread before the first object.
     */
    protected void open()
    {
        if (Log.isDebug())
            Log.debug(this, 0, "Starting " + getName());
    }

    /**
     * Called on the consumer's thread when it stops.
     */
    protected void close()
    {
        if (Log.isDebug())
            Log.debug(this, 0, "Stopped " + getName() + " with " + getQsize() + " objects waiting");
    }

    /**
     * Called last on the consumer's thread, after close(); wakes those
     * waiting in waitForDone().
     */
    protected void completed()
    {
        synchronized (m_doneLock)
        {
            m_doneLock.notifyAll();
        }
    }

    /**
     * Called about once per tick interval; calls doTick().
     */
    protected void tick()
    {
        doTick();
    }

    /**
     * Periodic work of a subclass.  A consumer without periodic work has
     * nothing to do here.
     */
    protected void doTick()
    {
        // no periodic work in a plain consumer
    }

    /**
     * Makes the consumer hold off taking objects until unpause().
     */
    protected synchronized void pause()
    {
        m_paused = true;
    }

    protected synchronized void unpause()
    {
        m_paused = false;
        notifyAll();
    }

    public boolean isPaused()
    {
        return m_paused;
    }

    private synchronized void waitWhilePaused()
    {
        while (m_paused && stayAlive)
        {
            try
            {
                // woken by unpause(); the timeout lets stop() through
                wait(getGetTimeout());
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * Tells the thread to finish, waking it if it waits for an object.
     * Objects still waiting are not processed.
     */
    public void stop()
    {
        super.stop();
        getQueue().interruptGet();
        synchronized (this)
        {
            notifyAll();
        }
    }

    /**
     * stop(), and with doJoin also wait (up to the get timeout and a
     * second) for the thread to end.
     */
    public void stop(boolean doJoin)
    {
        stop();
        if (doJoin)
        {
            try
            {
                join(getGetTimeout() + 1000L);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * True when no object is waiting or being processed.
     */
    public boolean isEmptyAndDone()
    {
        synchronized (m_doneLock)
        {
            return !m_processing && getQsize() == 0 && m_used == 0;
        }
    }

    /**
     * Waits until every object queued has been dealt with, or the thread has ended.
     */
    public void waitForDone() throws InterruptedException
    {
        synchronized (m_doneLock)
        {
            while (!isEmptyAndDone() && isAlive())
                m_doneLock.wait(DONE_CHECK_MILLIS);
        }
    }

    /**
     * As waitForDone(), giving up after the given time.
     * @return true if everything queued was dealt with
     */
    public boolean waitForDone(long timeoutMillis) throws InterruptedException
    {
        long startMark = MonotonicTime.mark();
        synchronized (m_doneLock)
        {
            while (!isEmptyAndDone() && isAlive())
            {
                long left = timeoutMillis - MonotonicTime.elapsedMillis(startMark);
                if (left <= 0)
                    break;
                m_doneLock.wait(Math.min(left, DONE_CHECK_MILLIS));
            }
            return isEmptyAndDone();
        }
    }

    /**
     * The name and the number of objects waiting.
     */
    public String toString()
    {
        return getName() + " (" + getQsize() + " waiting)";
    }
}
