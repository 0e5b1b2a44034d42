package ca.syberia.util.collections;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A thread-safe first-in first-out queue that holds at most a fixed number
 * of elements: adding to a full queue fails (returns false) instead of
 * throwing.
 */
public class BoundedQueue<T> extends ArrayBlockingQueue<T>
{
    public BoundedQueue(int capacity)
    {
        super(capacity);
    }

    /**
     * Adds the element if there is room.
     * @return false if the queue is full
     */
    public boolean add(T element)
    {
        return offer(element);
    }
}
