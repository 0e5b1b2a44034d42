/*
 * Supplies a ProjectStatusService to code that needs one without building it.
 */
package ca.syberia.apollo.server.status;

public interface ProjectStatusServiceLocator
{
    ProjectStatusService getProjectStatusService();
}
