/*
 * Registers the store registry as a configuration resource with a fixed resource id, type and
 * label, and requires the configure-settings permission on its view; subclasses decide how its
 * templates are created.
 */
package ca.syberia.apollo.core.store.registry;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.StoreResourceOwner;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public abstract class AbstractStoreRegistryLibrary extends AbstractResourceLibrary<ResourceOwnerFactoryApollo> implements StoreResourceOwner, StoreRegistryLibrary
{
    private static final NmxField LABEL = NmxString.getLiteral("Store Registry");

    protected AbstractStoreRegistryLibrary()
    {
        // Passes the predefined registry resource and type tokens and a "Store Registry" label to
        // the library base.
        super(PredefinedTokens.RESOURCE_STOREREGISTRY, PredefinedTokens.NMX_TYPE_STORE_REGISTRY,-1, new Label(LABEL));
    }

    @Override
    protected abstract AbstractTemplateOwner<ResourceOwnerFactoryApollo> createTemplateOwner(ResourceOwnerFactoryApollo factory);

    @Override
    protected void addOtherResources(ResourceOwnerFactoryApollo factory)
    {
        //nothing else needed
    }

    @Override
    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru viewGuru, NmxField defaultParentView)
    {
        // The permission is added after the base view RDF is built, on the URI that getViewUri
        // returns.
        super.addViewRdf(rdf, viewGuru, defaultParentView);

        rdf.addPermission(getViewUri(), PredefinedTokens.NMX_PERMISSION_CONFIGURE_NMXSETTINGS);
    }
}
