/*
 * Returns the process-wide ProjectRegistry by casting the global service locator to
 * ProjectRegistryLocator, so that locator must be installed before get is called.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Finder for ProjectRegistry.
 *
 */
public class ProjectRegistryFinder
{
	public static ProjectRegistry get()
	{
		return ((ProjectRegistryLocator) GlobalServiceLocator.getServiceLocator()).getProjectRegistry();
	}
}
