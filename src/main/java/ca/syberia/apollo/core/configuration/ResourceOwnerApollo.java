/*
 * Root resource owner for an Apollo instrument, with the name RESOURCE_APOLLO and the type
 * NMX_TYPE_APOLLO by default. The constructors take no factory, so child groups are only added
 * when init runs with one. createResourceOwnerApollo builds an instance and calls init(false,
 * factory). addResources then adds the system, discovery and store registry groups from the
 * factory.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Base class for Apollo instruments.
 *
 *
 * @param <F> the Apollo resource owner factory type
 */
public class ResourceOwnerApollo<F extends ResourceOwnerFactoryApollo> extends ResourceOwnerLocal<F> {



    public static final NmxField RESOURCE_NAME = PredefinedTokens.RESOURCE_APOLLO;


    public static <T extends ResourceOwnerFactoryApollo> ResourceOwnerApollo<T> createResourceOwnerApollo(T factory) {
        ResourceOwnerApollo<T> resource = new ResourceOwnerApollo<>();
        // Construction alone leaves the owner without children, and this init call is what passes
        // in the factory used by addResources.
        resource.init(false, factory);
        return resource;
    }


    public ResourceOwnerApollo() {
        this(
            RESOURCE_NAME,
            PredefinedTokens.NMX_TYPE_APOLLO, PredefinedTokens.LABEL_CONTROLLER_APOLLO);

    }

    protected ResourceOwnerApollo(NmxField resourceName, NmxField type, NmxField label) {
        super(resourceName, type, -1, new Label(label));
    }

    @Override
    protected void addResources(F factory) {
        // Groups are added in this order: system, discovery, store registry. UI, security, NT and
        // sensor owners are not added here.
        addResourceGroup(factory.createSystem());
        addResourceGroup(factory.createDiscovery());
        addResourceGroup(factory.createStoreRegistry());
    }
}
