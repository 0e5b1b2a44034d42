package ca.syberia.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class QueueImpl<T> implements Queue<T> {

    private final LinkedList<T> m_list = new LinkedList<T>();
    /**
     * Counts interruptGet calls, so every get() waiting at the time of a call returns null.
     */
    private int m_interruptCount;

    /**
     * Subclasses get the live list; the synchronized methods guard it with this object's monitor.
     */
    protected List<T> getList() {
        return m_list;
    }

    public synchronized int size() {
        return m_list.size();
    }

    public synchronized boolean isEmpty() {
        return m_list.isEmpty();
    }
    
    public synchronized void clear() {
        m_list.clear();
    }

    public synchronized int put(T obj) {
        putAndNotify(obj);
        return 1;
    }

    public synchronized int putNoDuplicates(T obj) {
        if (m_list.contains(obj))
            return 0;
        putAndNotify(obj);
        return 1;
    }

    private void putAndNotify(T obj) {
        m_list.add(obj);
        // Wakes every waiting get(); each rechecks the list before taking.
        notifyAll();
    }
    public synchronized boolean contains(T obj) {
        return m_list.contains(obj);
    }

    public synchronized T get()
        throws InterruptedException
    {
        int interrupts = m_interruptCount;
        while (m_list.isEmpty() && interrupts == m_interruptCount) {
            wait();
        }
        if (m_list.isEmpty()) {
            return null;
        }
        return m_list.removeFirst();
    }

    public synchronized T get(int timeout)
        throws InterruptedException
    {
        // Waits at most once, so an early wake-up, or an element taken by another thread, returns
        // null before the timeout ends. A timeout of 0 or less polls without waiting.
        if (m_list.isEmpty() && timeout > 0) {
            wait(timeout);
	}
        if (m_list.isEmpty()) {
            return null;
        }
        return m_list.removeFirst();
    }

    public synchronized void interruptGet() {
        m_interruptCount++;
        notifyAll();
    }

    public synchronized void removeIf(Queue.ItemFilter<T> filter) {
        for (Iterator<T> it = m_list.iterator(); it.hasNext();) {
            if (filter.selectItem(it.next())) {
                it.remove();
            }
        }
    }

    /**
     * Shows the items, first one first, to the viewer until it answers BREAK.
     */
    public synchronized void peekAll(Queue.Viewer<T> viewer) {
        for (T item : m_list) {
            if (viewer.view(item) == Queue.Viewer.ToDo.BREAK) {
                break;
            }
        }
    }

}
