/*
 * Extends the Apollo registry with a slot for the project library so code holding the registry can
 * reach it. RootOwnerApolloProject fills the slot while adding its resources; until then
 * getProjectLibrary returns null.
 */
package ca.syberia.apollo.server.configuration;

import ca.syberia.apollo.core.configuration.registry.ResourceRegistryApollo;
import ca.syberia.apollo.server.project.ProjectLibrary;
import ca.syberia.apollo.server.project.ProjectResourceRegistry;

public class ResourceRegistryApolloProject extends ResourceRegistryApollo implements ProjectResourceRegistry {

    private ProjectLibrary m_projectLibrary;

    public ProjectLibrary getProjectLibrary() {
        return m_projectLibrary;
    }

    public void setProjectLibrary(ProjectLibrary m_projectLibrary) {
        this.m_projectLibrary = m_projectLibrary;
    }
}
