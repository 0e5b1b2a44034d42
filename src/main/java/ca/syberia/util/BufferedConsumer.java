package ca.syberia.util;

import java.util.List;

/**
 * A {@link Consumer} that queues what it is given and deals with it on its
 * own thread, one object at a time, in the order given (process()).
 * A queue with a maximum size drops what does not fit.
 */
public abstract class BufferedConsumer extends LoopRunner implements Consumer
{
    /**
     * Longest wait for the next object, so that stop() and tick() are not held up.
     */
    private static final int GET_TIMEOUT_MILLIS = 1000;

    /**
     * The queue of objects waiting; lock it to look at them.
     */
    protected final ObjectQueue objQ = new ObjectQueue();

    private final int m_maxQueueSize;
    private int m_discardCount;

    public BufferedConsumer(String name)
    {
        this(name, 0);
    }

    /**
     * @param maxQueueSize the most objects waiting at once; 0 or less for no limit
     */
    public BufferedConsumer(String name, int maxQueueSize)
    {
        super(name);
        m_maxQueueSize = maxQueueSize;
    }

    public void put(Object obj)
    {
        append(obj);
    }

    /**
     * Queues the object, or drops it when the queue is full.
     * @return false if it was dropped
     */
    protected boolean append(Object obj)
    {
        synchronized (objQ)
        {
            if (m_maxQueueSize > 0 && objQ.size() >= m_maxQueueSize)
            {
                m_discardCount++;
                // the first drop and every thousandth after it are logged
                if (m_discardCount % 1000 == 1)
                {
                    Log.warning(this, 0, getName() + " queue is full (" + m_maxQueueSize +
                        "); " + m_discardCount + " objects dropped so far");
                }
                return false;
            }
            objQ.put(obj);
            return true;
        }
    }

    /**
     * Number of objects waiting.
     */
    public int getQsize()
    {
        return objQ.size();
    }

    /**
     * True if an equal object is waiting.
     */
    protected boolean doesQContain(Object obj)
    {
        return objQ.contains(obj);
    }

    /**
     * Takes the next object, waiting up to a second, and processes it.
     */
    protected void body()
    {
        Object obj;
        try
        {
            obj = objQ.get(GET_TIMEOUT_MILLIS);
        }
        catch (InterruptedException e)
        {
            return;
        }
        if (obj != null)
        {
            touchWatchdog();
            process(obj);
        }
    }

    /**
     * Deals with one object, on the consumer's thread.
     */
    protected abstract void process(Object obj);

    /**
     * Tells the thread to finish, waking it if it waits for an object.
     * Objects still waiting are not processed.
     */
    public void stop()
    {
        super.stop();
        synchronized (objQ)
        {
            objQ.notifyAll();
        }
    }

    /**
     * The queue of a buffered consumer, whose list subclasses may look through.
     */
    protected static class ObjectQueue extends QueueImpl
    {
        /**
         * The waiting objects, first one first; hold the queue's lock while using it.
         */
        public List getList()
        {
            return super.getList();
        }
    }
}
