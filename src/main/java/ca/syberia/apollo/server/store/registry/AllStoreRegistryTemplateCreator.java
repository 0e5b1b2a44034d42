/*
 * Creates registry table entries whose specification-type field is checked against the list of
 * remote and local types shared with AllStoreSpecificationResourceGroup.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.registry.AbstractStoreRegistryTemplateCreator;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.field.NmxField;

public class AllStoreRegistryTemplateCreator extends AbstractStoreRegistryTemplateCreator {

    /**
     * This factory is package-private and used by the library's template owner; the private
     * constructor makes sure every creator has run init(true, factory) before use.
     */
    static AllStoreRegistryTemplateCreator create(NmxField instanceBaseName, ResourceOwnerFactoryApollo factory) {
        AllStoreRegistryTemplateCreator creator = new AllStoreRegistryTemplateCreator(instanceBaseName);
        creator.init(true, factory);
        return creator;        
    }

    private AllStoreRegistryTemplateCreator(NmxField instanceBaseName) {
        super(instanceBaseName);
    }

    protected AbstractRdfDefinedValidator getSpecificationTypeValidator(NmxField baseUri) {
        return AllStoreSpecificationResourceGroup.getRemoteAndLocalSpecificationTypeValidator(baseUri);
    }

}
