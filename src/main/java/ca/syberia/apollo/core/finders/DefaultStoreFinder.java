package ca.syberia.apollo.core.finders;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.store.Store;

/**
 * Static access to the registry's default store; cannot be instantiated.
 */
public class DefaultStoreFinder
{
	private DefaultStoreFinder()
	{
	}

    /**
     * @return the default store
     */
    public static Store get()
    {
        return StoreRegistryFinder.get().getDefaultStore();
    }
    
    /**
     * @return true if the default store exists.
     */
    public static boolean defaultStoreExists()
    {
        // Lets callers check for the default store before calling get().
        return StoreRegistryFinder.get().defaultStoreExists();
    }
}
