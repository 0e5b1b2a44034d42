package ca.syberia.util;

/**
 * A queue of a fixed size that makes room for a new item by dropping the
 * oldest one, so it always holds the latest items.
 */
public class WrappingQueue<T> extends QueueImpl<T>
{
    private final int m_capacity;

    public WrappingQueue(int capacity)
    {
        m_capacity = capacity;
    }

    /**
     * Adds the item, dropping the oldest one when the queue is full.
     * @return 1, or 0 when an item was dropped to make room
     */
    public synchronized int put(T obj)
    {
        int change = 1;
        while (size() >= m_capacity && !getList().isEmpty())
        {
            getList().remove(0);
            change--;
        }
        super.put(obj);
        return change;
    }
}
