package ca.syberia.apollo.server.project;

import ca.syberia.field.NmxField;
import ca.syberia.util.Service;

import java.util.List;

/**
 * In charge of accessing the project library.
 *
 */
public interface ProjectRegistry extends Service
{
	/**
	 * @return a list of all the projects in the registry
	 */
	public List<ProjectSpec> getAllProjects();

	/**
	 * @param name the name of the project to get
	 * @return the requested project or NULL if the project could not be found
	 */
	public ProjectSpec getProjectByName(String name);

	/**
	 * @param id the id of the project to get
	 * @return the requested project or NULL if the project could not be found
	 */
	public ProjectSpec getProjectById(NmxField id) throws ProjectRegistryException;

	/**
	 * @param id the uri id of the project to get
	 * @return the requested project or NULL if the project could not be found
	 */
	public ProjectSpec getProjectById(String id) throws ProjectRegistryException;

	/**
	 * Add project to registry
	 * @param spec the project to be added
	 * @throws ProjectAlreadyExistsException if the project already exists
	 * @throws ProjectRegistryException if some other error occurs
	 */
	public void addProject(ProjectSpec spec)
		throws ProjectAlreadyExistsException, ProjectRegistryException;

	/**
	 * Modify a project
	 * @param spec the new project specifications
	 * @throws ProjectNotFoundException if the project does not exist
	 * @throws ProjectRegistryException if some other error occurs
	 */
	public void modifyProject(ProjectSpec spec)
		throws ProjectNotFoundException, ProjectRegistryException;

	/**
	 * Delete a project by id
	 * @param id the id of the project to be deleted
	 * @throws ProjectNotFoundException if the project does not exist
	 * @throws ProjectRegistryException if some other error occurs
	 */
	public void deleteProjectById(NmxField id)
		throws ProjectNotFoundException, ProjectRegistryException;

	/**
	 * Delete a project by id
	 * @param id the id of the project to be deleted
	 * @throws ProjectNotFoundException if the project does not exist
	 * @throws ProjectRegistryException if some other error occurs
	 */
	public void deleteProjectById(String id)
		throws ProjectNotFoundException, ProjectRegistryException;

	/**
	 * Delete a project by name
	 * @param name of project to delete
	 * @throws ProjectNotFoundException if the project does not exist
	 * @throws ProjectRegistryException if some other error occurs
	 */
	public void deleteProjectByName(String name)
		throws ProjectNotFoundException, ProjectRegistryException;

	/**
	 * Add a project listener
	 * @param projectListener listener to add
	 */
	void addEventListener(ProjectEventListener projectListener);

	/**
	 * Remove a project event listener
	 * @param projectListener listener to remove
	 */
	void removeEventListener(ProjectEventListener projectListener);
}
