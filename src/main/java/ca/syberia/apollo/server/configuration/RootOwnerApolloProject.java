/*
 * Builds the project's root resource owner. After the base resources are added, it creates a
 * project library table and a retrieval owner through the project factory and adds each as a
 * resource group. It then records both, plus the system owner the base added, in the project
 * registry so other services can reach them. Instances come only from createProject, which runs
 * init(false) before returning the owner.
 */
package ca.syberia.apollo.server.configuration;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.configuration.ResourceOwnerApollo;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.retrieval.ResourceOwnerRetrieval;
import ca.syberia.apollo.server.project.ProjectLibrary;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.field.PredefinedTokens;

public class RootOwnerApolloProject extends ResourceOwnerApollo {

    public static RootOwnerApolloProject createProject() {
        RootOwnerApolloProject root = new RootOwnerApolloProject();
        root.init(false);
        return root;
    }

    private RootOwnerApolloProject() {

    }

    protected void addResources(ResourceOwnerFactoryApollo factory) {
        // The base goes first, so the system owner looked up at the end of this method is already
        // registered under its device-specific id.
        super.addResources(factory);

        // Both casts rely on the owner being built with the project factory and the project
        // registry, as ConfigServiceApolloProject arranges; other types throw ClassCastException
        // here.
        ResourceOwnerFactoryApolloProject f = (ResourceOwnerFactoryApolloProject) getFactory();

        ResourceRegistryApolloProject registry = (ResourceRegistryApolloProject) getResourceRegistry();
        //
        // projectLibrary
        //
        ProjectLibrary projectLibrary = f.createProjectLibraryDataTable();
        addResourceGroup(projectLibrary);
        registry.setProjectLibrary(projectLibrary);
        // retrieval naming defaults, read by the retrieval pages through the registry
        ResourceOwnerRetrieval retrieval = f.createRetrieval();
        addResourceGroup(retrieval);
        registry.setRetrievalResourceOwner(retrieval);
        // the system owner that the base added (log verbosity), which the application
        // configuration service sets and commits through the registry
        registry.setSystemResourceOwner((ResourceOwnerSystem) getResource(
                ConfigResource.convertToDeviceSpecific(getInstrumentId(), PredefinedTokens.RESOURCE_SYSTEM)));
    }

}
