/*
 * Static access to the store registry: it returns the global service locator's registry when that
 * locator is a StoreLocator, and null otherwise.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ServiceLocator;

public class StoreRegistryFinder
{
   private StoreRegistryFinder()
   {
   }
   
   public static StoreRegistry get()
   {
      ServiceLocator serviceLocator = GlobalServiceLocator.getServiceLocator();
      if (serviceLocator != null && serviceLocator instanceof StoreLocator)
         return ((StoreLocator) serviceLocator).getStoreRegistry();
      else
         return null;
   }
}
