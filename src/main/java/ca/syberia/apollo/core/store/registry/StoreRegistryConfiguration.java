/*
 * Contract for reading and changing the store specifications kept in configuration; add and remove
 * report their outcome as a boolean, while touch returns nothing.
 */
package ca.syberia.apollo.core.store.registry;

import java.util.Collection;

public interface StoreRegistryConfiguration
{
   public Collection<StoreSpecification> getStoreSpecifications();
      
   public boolean addStoreSpecification(StoreSpecification spec);  
   public boolean removeStoreSpecification(StoreSpecification spec);
   public boolean removeAllStoreSpecifications(Collection<StoreSpecification> specs);
   public void touchStoreSpecification(StoreSpecification spec);
}
