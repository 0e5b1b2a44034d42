package ca.syberia.util.collections;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list for lists that are read (iterated) far more often than
 * changed, such as lists of observers: each change copies the list, and an
 * iteration goes over the list as it was when it began.
 */
public class CopyOnAddList<T> extends CopyOnWriteArrayList<T>
{
    public CopyOnAddList()
    {
    }

    /**
     * @param initialCapacity the expected size; a copy-on-write list sizes
     *        its array exactly on each change, so it needs no room in advance
     */
    public CopyOnAddList(int initialCapacity)
    {
        super();
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal capacity: " + initialCapacity);
    }
}
