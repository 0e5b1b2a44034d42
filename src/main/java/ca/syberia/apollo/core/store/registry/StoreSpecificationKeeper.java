package ca.syberia.apollo.core.store.registry;

import java.util.Collection;

public interface StoreSpecificationKeeper
{
   public Collection<StoreSpecification> getStoreSpecifications();

   public void removeStoreSpecification(StoreSpecification specification);
   
   public void addStoreSpecification(StoreSpecification specification);

   /**
    * All Store Specifications are immediately removed without reference to their permanence.
    * Use sparingly.
    */
   public void removeAllStoreSpecifications();
  
   /** 
    * A limit on the number of Store Specifications to keep as an MRU.
    */
   public void setStoreSpecificationStorageLimit(int storeSpecificationStorageLimit);
   
   public int getStoreSpecificationStorageLimit();
   
   /**
    * Integer.MAX_VALUE as the limit means the count is never capped in practice.
    */
   public static final int KEEP_UNLIMITED_SPECIFICATIONS = Integer.MAX_VALUE;
}
