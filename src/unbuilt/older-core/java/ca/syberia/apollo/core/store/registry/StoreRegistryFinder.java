/*
 * Returns the store registry held by the global service locator, which must be a StoreLocator.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.util.GlobalServiceLocator;

public class StoreRegistryFinder
{
	public static StoreRegistry get()
	{
		return( ((StoreLocator )GlobalServiceLocator.getServiceLocator()).getStoreRegistry() );
	}
}
