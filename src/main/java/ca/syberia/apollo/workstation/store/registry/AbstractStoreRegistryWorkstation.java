/*
 * Keeps, for each store id, a list of weakly held observers that are told when that store is
 * updated, on top of the base registry. addObserverForStore creates a store's list lazily and adds
 * an observer only if no equal one is present. removeObserverForStore and notifyObserversForStore
 * only look a list up and never create one. Each pass over a list drops references whose observer
 * has been garbage collected, so unreachable observers fall away without being removed explicitly.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreSpecificationFactory;
import ca.syberia.apollo.workstation.store.proxy.ProxyStore;
import ca.syberia.util.Log;
import ca.syberia.util.collections.CopyOnAddList;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Initializes the map of observers for stores.
 *
 */
public abstract class AbstractStoreRegistryWorkstation extends AbstractStoreRegistry implements StoreRegistryWorkstation
{
    /**
     * Keyed by store id. The lists hold WeakReferences so this registry does not keep observers
     * alive, and once a list is created it is never taken out of the map.
     */
    private final ConcurrentMap<String, List<WeakReference<ProxyStoreObserver>>> m_observersForStores = new ConcurrentHashMap<>();


    /**
     * Constructs a AbstractStoreRegistryWorkstation with the specified specification factory.
     * 
     * @param factory the factory to hand to the superclass
     */
    public AbstractStoreRegistryWorkstation(StoreSpecificationFactory factory)
    {
        super(factory);
    }
    
    /**
     * Calls <code>cacheRetrievalStore(copyProxyStore)</code>
     */
    public void addProxyStore(ProxyStore copyProxyStore)
    {
        cacheRetrievalStore(copyProxyStore);
    }

    public void addObserverForStore(String storeId, ProxyStoreObserver observer)
    {
        boolean found = false;
        List<WeakReference<ProxyStoreObserver>> list = m_observersForStores.get(storeId);
        if (list == null)
        {
            List<WeakReference<ProxyStoreObserver>> newList = createObserversList();
            // putIfAbsent returns the list another thread stored first, if any; in that case
            // newList is dropped and the stored list is used, so racing first registrations share
            // one list.
            list = m_observersForStores.putIfAbsent(storeId, newList);
            if (list == null)
            {
                list = newList;
            }
        }
        // Locking the list makes the duplicate scan and the add one step for concurrent callers of
        // this method.
        synchronized (list)
        {
            for (Iterator<WeakReference<ProxyStoreObserver>> it=list.iterator(); it.hasNext();)
            {
                WeakReference<ProxyStoreObserver> observerRef = it.next();
                ProxyStoreObserver observerSubject = observerRef.get();
                if (observerSubject == null)
                {
                    // A cleared reference means its observer was collected, so it is pruned during
                    // the scan.
                    list.remove(observerRef);
                }
                else if (observerSubject.equals(observer))
                {
                    // Matching uses equals, not identity, so an observer equal to a registered one
                    // is not added a second time.
                    found = true;
                    continue;
                }
            }
        
            if (!found)
            {
                list.add(new WeakReference<ProxyStoreObserver>(observer));
            }
        }
    }

    /**
     * @return an observers list collection
     */
    private static List<WeakReference<ProxyStoreObserver>> createObserversList()
    {
        return new CopyOnAddList<WeakReference<ProxyStoreObserver>>();
    }

    public boolean removeObserverForStore(String storeId, ProxyStoreObserver observer)
    {
        List<WeakReference<ProxyStoreObserver>> list = m_observersForStores.get(storeId);
        if (list == null)
        {
            // No list means nothing was ever registered under this id, so there is nothing to
            // remove.
            return false;
        }
        
        boolean removed = false;
        //clean out any cleared observers while we're at it
        for (Iterator<WeakReference<ProxyStoreObserver>> it=list.iterator(); it.hasNext();)
        {
            WeakReference<ProxyStoreObserver> observerRef = it.next();
            ProxyStoreObserver observerSubject = observerRef.get();
            if (observerSubject == null)
            {
                list.remove(observerRef);
                continue;
            }
            // The scan keeps going after a match, so every equal entry is removed, and the result
            // is true if at least one was.
            if (observerSubject.equals(observer))
            {
                list.remove(observerRef);
                removed = true;
            }
        }
        
        return removed;
    }

    public void notifyObserversForStore(String storeId)
    {
        List<WeakReference<ProxyStoreObserver>> observerList = m_observersForStores.get(storeId);
        if (observerList == null)
        {
            return;
        }
        
        for (Iterator<WeakReference<ProxyStoreObserver>> it=observerList.iterator(); it.hasNext();)
        {
            WeakReference<ProxyStoreObserver> observerRef = it.next();
            ProxyStoreObserver observer = observerRef.get();
            if (observer != null)
            {
                // Exceptions from one observer are logged and swallowed so the remaining observers
                // are still notified.
                try
                {
                    observer.storeUpdated(storeId);
                }
                catch (Exception e)
                {
                    Log.error(this, 1, "caught exception notifying observers of updated store", e);
                }
            }
            else
            {
                //observer was garbage collected - remove it from the list
                Log.error(this, 2, "can't update observer: the observer has been garbage collected");
                observerList.remove(observerRef);
            }
        }
        
        
    }


}
