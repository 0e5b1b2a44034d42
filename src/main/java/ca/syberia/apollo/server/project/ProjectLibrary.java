/*
 * Declares the store of retrieval project specs: listing all of them, looking one up by name or by
 * id, and adding, modifying and deleting them. Each method can report failure through
 * ProjectRegistryException or one of its subtypes.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.NmxField;

import java.util.List;

public interface ProjectLibrary extends ResourceOwner
{
	/**
	 * Number of time series channels
	 */
	public static final int NUM_TIMESERIES_CHANNELS =
		3;

	public List<ProjectSpec> getAllProjects() throws ProjectRegistryException;

	public ProjectSpec getProject(String name) throws ProjectRegistryException;

	public ProjectSpec getProject(NmxField projectId) throws ProjectRegistryException;

	public void addProject(ProjectSpec spec)
		throws ProjectAlreadyExistsException, ProjectRegistryException;

	public void modifyProject(ProjectSpec spec)
		throws ProjectNotFoundException, ProjectRegistryException;

	public void deleteProject(String name) throws ProjectNotFoundException, ProjectRegistryException;

	public void deleteProject(NmxField projectId)
		throws ProjectNotFoundException, ProjectRegistryException;
}
