/*
 * Registry whose specification handling comes from AbstractStoreRegistry, with each configuration
 * hook forwarding to one StoreRegistryConfigurationImpl so that changes persist in the instrument
 * configuration.
 */
package ca.syberia.apollo.core.store.registry;

import java.util.Collection;

public class StoreRegistryImpl extends AbstractStoreRegistry
{ 
   private final StoreRegistryConfiguration m_storeRegistryConfiguration;
   
   public StoreRegistryImpl(StoreSpecificationFactory factory)
   {    
      super(factory);
      m_storeRegistryConfiguration = new StoreRegistryConfigurationImpl();
   }
   
   /**
    * Must be called after construction to load the specifications already stored in configuration
    * into the registry.
    */
   public void init()
   {
      addAllStoreSpecifications(getStoreRegistryConfiguration().getStoreSpecifications());
   }
   
   protected void addStoreSpecificationToConfig(StoreSpecification spec)
   {
      getStoreRegistryConfiguration().addStoreSpecification(spec);
   }
   
   protected void removeStoreSpecificationFromConfig(StoreSpecification spec)
   {
      getStoreRegistryConfiguration().removeStoreSpecification(spec);
   }
   
   protected void removeAllStoreSpecificationsFromConfig()
   {
      // Takes this registry's current specifications and asks configuration to remove each of
      // them, committing once at the end.
      Collection<StoreSpecification> specs = getStoreSpecifications();
      getStoreRegistryConfiguration().removeAllStoreSpecifications(specs);
   }
   
   protected void touchStoreSpecificationInConfig(StoreSpecification spec)
   {
      getStoreRegistryConfiguration().touchStoreSpecification(spec);
   }
   
   private StoreRegistryConfiguration getStoreRegistryConfiguration()
   {
      return m_storeRegistryConfiguration;
   }
}
