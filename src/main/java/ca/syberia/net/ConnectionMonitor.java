/*
 * Keeps a synchronized list of ConnectionHandler threads so a server can count them, list them,
 * prune finished ones, or stop them all. Every method locks the monitor, so these calls may come
 * from different threads.
 */
package ca.syberia.net;

import ca.syberia.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * keeps track of running ConnectionHandlers.
 **/
public class ConnectionMonitor
{
    private List handlers = new LinkedList();


    public synchronized void addThread(ConnectionHandler handler)
    {
        handlers.add(handler);
    }


    public synchronized int getThreadCount()
    {
        return handlers.size();
    }


    public synchronized void listAllThreads()
    {
        int ix = 0;
        Iterator iter = handlers.iterator();
        while (iter.hasNext()) {
            ConnectionHandler handler = (ConnectionHandler) iter.next();
            Log.report(this,0,2,
                "Thread "+(++ix)+": "+handler);
        }
    }


    /**
     * The iterator's remove() is used so the list can be changed safely during the scan.
     */
    public synchronized void removeDeadThreads()
    {
        Iterator iter = handlers.iterator();
        while (iter.hasNext()) {
            ConnectionHandler handler = (ConnectionHandler) iter.next();
            if (!handler.isAlive()) {
                iter.remove();
            }
        }
    }


    /**
     * Each handler is stopped before it is dropped, which leaves the list empty afterwards.
     */
    public synchronized void removeAllThreads()
    {
        Iterator iter = handlers.iterator();
        while (iter.hasNext()) {
            ConnectionHandler handler = (ConnectionHandler) iter.next();
            handler.stop();
            iter.remove();
        }
    }

}
