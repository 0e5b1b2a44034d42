package ca.syberia.apollo.server.project;

/**
 * Provides access to the project library.
 */
public interface ProjectResourceRegistry {
    /**
     * ProjectRegistryImpl reaches the project library through this method.
     */
    public ProjectLibrary getProjectLibrary();
}
