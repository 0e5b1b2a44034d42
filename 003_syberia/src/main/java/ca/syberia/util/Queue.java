package ca.syberia.util;

public interface Queue {

    int size();
    
    void clear();

    void put(Object obj);

    boolean contains(Object obj);

    Object get()
        throws InterruptedException;

    /**
     * In QueueImpl, returns null when nothing arrives within the timeout.
     */
    Object get(int timeoutMillis)
        throws InterruptedException;

}
