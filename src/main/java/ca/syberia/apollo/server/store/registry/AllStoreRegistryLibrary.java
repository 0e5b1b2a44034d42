/*
 * Builds the server-side store registry library, which a factory method creates and initializes.
 * The base class calls back into it for the active-choice retrieval group and for the template
 * owner that defines table entries. The template owner supplies a template creator for new entries
 * and an indexed label for each entry. The creator checks each entry's type against the four-type
 * list in AllStoreSpecificationResourceGroup.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.registry.AbstractStoreRegistryLibrary;
import ca.syberia.apollo.core.store.registry.AbstractStoreSpecificationResourceGroup;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * This library contains all store specifiction types: file, :directory: network and discovery.
 */
public class AllStoreRegistryLibrary extends AbstractStoreRegistryLibrary {

    
    /**
     * The constructor is private, so every instance is built here and passes through init(true,
     * factory) before it is returned.
     */
    public static AllStoreRegistryLibrary create(ResourceOwnerFactoryApollo factory) {
        AllStoreRegistryLibrary lib = new AllStoreRegistryLibrary();
        lib.init(true, factory);
        return lib;
    }

    private AllStoreRegistryLibrary() {
    }

    protected AbstractStoreSpecificationResourceGroup createActiveRetrievalGroup(Label label) {
        // The group uses the active-retrieval token as its base URI and the active-choice schema
        // type, and its index is fixed at -1.
        return AllStoreSpecificationResourceGroup.create(PredefinedTokens.RESOURCE_STOREREGISTRY_ACTIVE, ConfigSchema.TYPE_ACTIVECHOICE, -1, label);
    }

    protected AbstractTemplateOwner<ResourceOwnerFactoryApollo> createTemplateOwner(ResourceOwnerFactoryApollo factory) {
        return new AllStoreRegistryTemplateOwner(factory);
    }

    private class AllStoreRegistryTemplateOwner extends JavaDefinedTemplateOwner<ResourceOwnerFactoryApollo> {

        public AllStoreRegistryTemplateOwner(ResourceOwnerFactoryApollo factory) {
            super(StoreRegistryLibrary.STOREREGISTRY_RESOURCE_TABLE_URI, new Label("Store Registry Table"), PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION, -1);
            init(true, factory);
        }

        protected ResourceOwnerLocal<ResourceOwnerFactoryApollo> createTemplateCreator(ResourceOwnerFactoryApollo factory) {
            return AllStoreRegistryTemplateCreator.create(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY, factory);
        }

        protected Label getEntryLabel(Label parent, int index) {
            // The parent label is ignored. Each entry's label is the loaded "Store Location"
            // field, made indexed by the entry's index, so every row gets its own label.
            return new Label(NmxFieldFactory.makeIndexed(NmxFieldFactory.load("Store Location"), index), true);
        }
    }

}
