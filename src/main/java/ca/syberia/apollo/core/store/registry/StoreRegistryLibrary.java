/*
 * Holds the URI of the store registry's configuration table, built from the registry resource
 * token and the table suffix.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public interface StoreRegistryLibrary extends ResourceOwner
{
   public static final NmxField STOREREGISTRY_RESOURCE_TABLE_URI = 
      MultiField.get(new NmxField[] {PredefinedTokens.RESOURCE_STOREREGISTRY, 
            PredefinedTokens.SUFFIX_TABLE});
}
