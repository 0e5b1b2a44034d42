/*
 * Service locator contract whose one added operation returns the store registry.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.util.ServiceLocator;

public interface StoreLocator extends ServiceLocator {
	
	public StoreRegistry getStoreRegistry();
}
