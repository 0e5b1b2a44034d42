/*
 * Pairs a store identifier with a way to open a RetrievalStore.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.store.RetrievalStore;

public interface StoreOpener
{

	public String getStoreId();
	public RetrievalStore openRetrievalStore();

}
