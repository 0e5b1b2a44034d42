package ca.syberia.apollo.workstation.store.registry;

/**
 * Proxy store observer that is also told which store id appeared or went away.
 */
public interface DiscoveryProxyStoreObserver extends ProxyStoreObserver
{
	void storeDiscovered(String storeId);

    void storeGone(String storeId);
}
