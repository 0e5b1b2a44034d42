/*
 * Gives static access to the project status service held by the global service locator.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.util.GlobalServiceLocator;

public class ProjectStatusServiceFinder
{
    public static ProjectStatusService get()
    {
        // Throws ClassCastException unless the global locator is a ProjectStatusServiceLocator.
        return ((ProjectStatusServiceLocator) GlobalServiceLocator.getServiceLocator()).getProjectStatusService();
    }

    private ProjectStatusServiceFinder()
    {
    }
}
