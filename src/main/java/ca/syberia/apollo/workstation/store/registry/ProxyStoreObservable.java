/*
 * Lets observers register for, and unregister from, proxy store updates.
 */
package ca.syberia.apollo.workstation.store.registry;

public interface ProxyStoreObservable
{
    public void addObserver( ProxyStoreObserver observer );

    public boolean removeObserver( ProxyStoreObserver observer );

}
