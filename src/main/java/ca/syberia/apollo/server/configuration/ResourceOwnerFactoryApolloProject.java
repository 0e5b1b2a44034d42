/*
 * Supplies the project-specific resource owners that the configuration roots request: a project
 * library, plus a store registry and a store creation owner that each receive this factory as an
 * argument.
 */
package ca.syberia.apollo.server.configuration;

import ca.syberia.apollo.core.configuration.registry.AbstractResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.server.project.ProjectLibrary;
import ca.syberia.apollo.server.project.ProjectLibraryImpl;
import ca.syberia.apollo.server.store.registry.AllStoreRegistryLibrary;

public class ResourceOwnerFactoryApolloProject extends AbstractResourceOwnerFactoryApollo {

    /**
     * Not an override. RootOwnerApolloProject casts getFactory() to this class to reach it.
     */
    public ProjectLibrary createProjectLibraryDataTable() {
        return ProjectLibraryImpl.create();
    }

    @Override
    public StoreRegistryLibrary createStoreRegistry() {
        return AllStoreRegistryLibrary.create(this);
    }

	@Override
	public StoreCreationResourceOwner createStoreCreation() {
		// StoreCreationResourceOwnerServer.create initialises the new owner with this factory
		// before returning it, so the result is ready to use.
		return StoreCreationResourceOwnerServer.create(this);
	}
}
