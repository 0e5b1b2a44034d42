/*
 * Builds the configuration template for one store registry entry. Both constructors reach the
 * superclass with the uri, the store-specification type, -1 and a label, the one-argument form
 * supplying a default label. addResources then registers five resources in a fixed order: name,
 * specification expression, specification type, date, and a used flag. Each resource gets a
 * default value and, for three of them, a validator whose URI comes from that resource's own
 * token. The type validator comes from the subclass and is bound during addResources.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.templates.TemplateCreator;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.AlgorithmToken;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Defines the configurable resources of one registry entry: name, specification expression,
 * specification type and date. Subclasses supply the type validator.
 */
public abstract class AbstractStoreRegistryTemplateCreator extends TemplateCreator<ResourceOwnerFactoryApollo>
{
    /**
     * Built once when the class loads and used as the default for every name resource that
     * createNameResource makes.
     */
    static final AlgorithmToken DEFAULT_VALUE_NAME = IndexedToken.get(PredefinedTokens.LABEL_STORE,0,1);

    /**
     * Uses the specification resource's label, so callers that pass only a uri get that label.
     */
    protected AbstractStoreRegistryTemplateCreator(NmxField uri)
    {
        this(uri, new Label(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION, true));
    }

    protected AbstractStoreRegistryTemplateCreator(NmxField uri, Label label)
    {
        // Every subclass is created with the store-specification type; only the uri and label
        // vary.
        super(uri, PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION, -1, label);
    }

    /**
     * Static, so the name resource can be built without a creator instance.
     */
    static ConfigResource createNameResource()
    {
        // The name uses the general ConfigSchema.TYPE_NAME type, and every new entry starts from
        // the same shared default until it is edited.
        ConfigResource name = new ConfigResource(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_NAME,
                                                         ConfigSchema.TYPE_NAME,
                                                         DEFAULT_VALUE_NAME,
                                                         true,
                                                         new Label("Specification Name"));
        name.setComment("A user defined, unique name");
        return name;
    }

    @Override
    protected void addResources(ResourceOwnerFactoryApollo factory)
    {
        // The name is created through the static helper, so it matches a name resource built
        // without a creator instance.
        ConfigResource name = createNameResource();
        addConfigurableResource(name);

        // Defaults to MyInstrumentId.get(). The validator rejects an empty string.
        ConfigResource storeSpecification = new ConfigResource(
            PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION,
            PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_EXPRESSION,
            MyInstrumentId.get(),
            true,
            new Label(NmxString.getLiteral("Store Specification")));
        storeSpecification.setComment("A Directory, File of a local Store or a IP Address for a remote Store");
        // The validator is keyed to the specification resource's URI, the same token that names
        // the resource.
        storeSpecification.setValidator(
            getSpecificationValidator(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION));
        addConfigurableResource(storeSpecification);

        // Defaults to the file specification type. The accepted values come from the subclass's
        // validator.
        ConfigResource storeSpecificationType = new ConfigResource(
            PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE,
            PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_TYPE,
            FileStoreSpecification.TYPE, //default type
            false,
            new Label(NmxString.getLiteral("Store Specification Type")));
        storeSpecificationType.setComment("Either Local, Remote, or Discovery");
        // The subclass receives the type resource's URI and decides which type values are
        // accepted; this call happens each time addResources runs.
        storeSpecificationType.setValidator(
            getSpecificationTypeValidator(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE));
        addConfigurableResource(storeSpecificationType);

        // Defaults to 0. The range validator accepts only 0 through Long.MAX_VALUE, so negative
        // times are rejected.
        ConfigResource storeSpecificationDate = new ConfigResource(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_DATE,
                                                                       PredefinedTokens.NMX_TYPE_STORE_SPECIFICATION_DATE,
                                                                       NmxNumber.get(0L),
                                                                       true,
                                                                       new Label(NmxString.getLiteral("Store Specification Date")));
        // The validator URI is derived from the date resource token, and the default 0 sits on the
        // lower bound, so an unedited entry passes.
        storeSpecificationDate.setValidator(new RangeValidator(getValidatorUri(
            PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_DATE),0L,Long.MAX_VALUE));
        storeSpecificationDate.setComment("Number of milliseconds since epoch (January 1, 1970 UTC)");
        addConfigurableResource(storeSpecificationDate);

        // StoreRegistryConfigurationImpl marks each entry that it adds as used.
        addConfigurableResource(new ConfigResource(PredefinedTokens.RESOURCE_STOREREGISTRY_TABLE_ENTRY_USED,
            PredefinedTokens.NMX_TYPE_CONFIG_USED, NmxBoolean.FALSE, true, new Label(NmxString.getLiteral("Used"))));
    }

    /**
     * Only checks that the string is non-empty. Syntax is checked by the specification's own
     * validator.
     */
    protected static StringValidator getSpecificationValidator(NmxField resourceUri)
    {
        // A single space passes this check because it has length 1; only the empty string fails.
        return StringValidator.createNonZeroLengthStringValidator(resourceUri);
    }

    /**
     * Called from addResources with the specification-type resource URI; the returned validator is
     * attached to that resource as is.
     */
    protected abstract AbstractRdfDefinedValidator getSpecificationTypeValidator(
        NmxField resourceUri);
}
