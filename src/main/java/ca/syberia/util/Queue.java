package ca.syberia.util;

/**
 * A first-in first-out queue whose get() waits for an item.
 */
public interface Queue<T> {

    int size();

    boolean isEmpty();
    
    void clear();

    /**
     * Adds the item.
     * @return how much the size of the queue changed: 1, or 0 if the item was not added
     */
    int put(T obj);

    boolean contains(T obj);

    T get()
        throws InterruptedException;

    /**
     * In QueueImpl, returns null when nothing arrives within the timeout.
     */
    T get(int timeoutMillis)
        throws InterruptedException;

    /**
     * Makes the get() calls waiting now return without an item.
     */
    void interruptGet();

    /**
     * Removes every item the filter selects.
     */
    void removeIf(ItemFilter<T> filter);

    /**
     * Chooses items of a queue.
     */
    interface ItemFilter<T> {
        boolean selectItem(T item);
    }

    /**
     * Looks at the items of a queue in order, without taking them.
     */
    interface Viewer<T> {
        /**
         * What to do after looking at an item; null goes on like CONTINUE.
         */
        enum ToDo {
            CONTINUE,
            BREAK
        }

        ToDo view(T item);
    }
}
