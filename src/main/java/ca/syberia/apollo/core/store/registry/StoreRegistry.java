/*
 * Contract for the registry service that tracks a default store, the retrieval stores reached
 * through store specifications, and the specifications themselves, inheriting the keeper's add,
 * remove and storage-limit operations. Callers look up retrieval stores by key, by one or several
 * specifications, or all at once, and can also add them, close them or test for any.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.CommitException;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.util.Service;

import java.util.Collection;

public interface StoreRegistry extends Service, StoreSpecificationKeeper
{
   public Store getDefaultStore() throws NoStoreException;
   public void setDefaultStore(Store store);
   public boolean defaultStoreExists();

   /**
    * The store that retrieval uses when no other store is chosen: the default store.
    */
   public RetrievalStore getActiveRetrievalStore() throws NoStoreException;
   
   public RetrievalStore getRetrievalStore(String retrievalStoreKey) throws NoStoreException;
   /**
    * Each specification lookup comes in two forms, one returning a collection and one taking a
    * closure, for either a single specification or a collection of them.
    */
   public Collection<RetrievalStore> getRetrievalStores(StoreSpecification storeSpecification);
   public void processRetrievalStores(StoreSpecification storeSpecification, RetrievalStoreClosure rsClosure);
   public Collection<RetrievalStore> getRetrievalStores(Collection<StoreSpecification> storeSpecifications);
   public void processRetrievalStores(Collection<StoreSpecification> storeSpecifications, RetrievalStoreClosure rsClosure);
   public Collection<RetrievalStore> getAllRetrievalStores();
   public void addRetrievalStore(RetrievalStore retrievalStore) throws CommitException;
   public void closeAllRetrievalStores();
   
   public StoreSpecificationFactory getSpecificationFactory();
   
   /**
    * clients are free to modify the original collection
    */
   public Collection<StoreSpecification> getStoreSpecifications();
   public void addStoreSpecification(StoreSpecification spec);
   public void removeStoreSpecification(StoreSpecification spec);
   public void touchStoreSpecification(StoreSpecification spec);
   
   
   public boolean hasAnyRetrievalStores();
}
