/*
 * Declares the persisted configuration resource that holds store specifications and the active
 * store for the registry, together with the field constants naming its types and resources.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.util.Collection;

public interface StoreRegistryLibrary extends Resource, ResourceOwner {
	public static final NmxField TYPE_STORE_REGISTRY = PredefinedTokens.NMX_TYPE_STORE_REGISTRY;
	public static final NmxField TYPE_STORE_SPECIFICATION = PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION;
	public static final NmxField TYPE_STORE_SPECIFICATION_EXPRESSION = PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_EXPRESSION;
	public static final NmxField TYPE_STORE_SPECIFICATION_TYPE = PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_TYPE;
	public static final NmxField TYPE_STORE_SPECIFICATION_DATE = PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE;

	public static final NmxField STOREREGISTRY_URI = PredefinedTokens.RESOURCE_STOREREGISTRY;
	/**
	 * Table resource URI built from the registry resource followed by the table suffix.
	 */
	public static final NmxField STOREREGISTRY_RESOURCE_TABLE_URI = new MultiField(new NmxField[] {
			PredefinedTokens.RESOURCE_STOREREGISTRY,
			PredefinedTokens.SUFFIX_TABLE });
	
	public static final NmxField ACTIVE_STORE_RESOURCE_URI = PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE;
    
	/**
	 * The active store is kept as a specification, not as an open store.
	 */
	void setActiveRetrievalStore(StoreSpecification spec);
	StoreSpecification getActiveRetrievalStore();

	void addStoreSpecification(StoreSpecification spec);
	void removeStoreSpecification(StoreSpecification spec);
	/**
	 * StoreRegistryImpl calls this after touching the specification in memory, then commits the
	 * library.
	 */
	void touchStoreSpecification(StoreSpecification spec);
	Collection getStoreSpecifications();

	Collection getEntries();

	TemplatedEntry addTemplatedEntry(NmxField e);
}
