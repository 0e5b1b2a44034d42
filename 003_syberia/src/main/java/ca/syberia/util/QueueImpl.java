package ca.syberia.util;

import java.util.LinkedList;
import java.util.List;

public class QueueImpl implements Queue {

    private final LinkedList m_list = new LinkedList();

    /**
     * Subclasses get the live list; the synchronized methods guard it with this object's monitor.
     */
    protected List getList() {
        return m_list;
    }

    public int size() {
        return m_list.size();
    }
    
    public void clear() {
        m_list.clear();
    }

    public synchronized void put(Object obj) {
        putAndNotify(obj);
    }

    public synchronized void putNoDuplicates(Object obj) {
        if (!m_list.contains(obj))
            putAndNotify(obj);
    }

    private void putAndNotify(Object obj) {
        m_list.add(obj);
        // Wakes every waiting get(); each rechecks the list before taking.
        notifyAll();
    }
    public synchronized boolean contains(Object obj) {
        return m_list.contains(obj);
    }

    public synchronized Object get()
        throws InterruptedException
    {
        while (m_list.isEmpty()) {
            wait();
        }
        return m_list.removeFirst();
    }

    public synchronized Object get(int timeout)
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

}
