/*
 * Supplies the ProjectRegistry instance to callers that need one.
 */
package ca.syberia.apollo.server.project;

public interface ProjectRegistryLocator {
    ProjectRegistry getProjectRegistry();
}
