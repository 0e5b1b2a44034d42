/*
 * Configuration resource group for one store specification entry: it reads the configured type and
 * expression and turns them into a live specification through AllStoreSpecificationFactory. It
 * also owns the validator that lists the accepted type tokens, which
 * AllStoreRegistryTemplateCreator reuses for table entries.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreSpecificationResourceGroup;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.cfg.AbstractResource;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class AllStoreSpecificationResourceGroup extends AbstractStoreSpecificationResourceGroup {

    /**
     * The constructor is private, so every group is built here and has run init(true) before it is
     * returned.
     */
    public static AllStoreSpecificationResourceGroup create(NmxField baseUri, NmxField type, int index, Label label) {
        AllStoreSpecificationResourceGroup srg = new AllStoreSpecificationResourceGroup(baseUri, type, index, label);
        srg.init(true);
        return srg;
    }

    private AllStoreSpecificationResourceGroup(NmxField baseUri, NmxField type, int index, Label label) {
        super(baseUri, type, index, label);
    }

    public StoreSpecification getStoreSpecification() {
        // A new factory is made on each call. For the discovery type this returns the registry's
        // matching specification or registers a new one; an unrecognised type yields null.
        return (new AllStoreSpecificationFactory()).load(getSpecificationType(), getSpecification().getString());
    }

    protected static AbstractRdfDefinedValidator getRemoteAndLocalSpecificationTypeValidator(NmxField baseUri) {
        // Accepts exactly the file, directory, network and discovery tokens, with the validator
        // URI derived from baseUri.
        ValidValuesList validator = new ValidValuesList(AbstractResource.getValidatorUri(baseUri));
        validator.addValue(PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_FILE);
        validator.addValue(PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_DIRECTORY);
        validator.addValue(PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_NETWORK);
        validator.addValue(PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_DISCOVERY);
        return validator;
    }

    protected AbstractRdfDefinedValidator getSpecificationTypeValidator(NmxField baseUri) {
        return getRemoteAndLocalSpecificationTypeValidator(baseUri);
    }

}
