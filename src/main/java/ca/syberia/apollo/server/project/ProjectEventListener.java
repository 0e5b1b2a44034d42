package ca.syberia.apollo.server.project;

/**
 * Interface for listeners interested in project events
 *
 */
public interface ProjectEventListener
{
	/**
	 * Notification that a project has been added
	 * @param projectSpec the newly added project
	 */
	void projectAdded(ProjectSpec projectSpec);

	/**
	 * Notification that a project has been modified
	 * @param projectSpec the modified project
	 */
	void projectModified(ProjectSpec projectSpec);

	/**
	 * Notification that a project has been deleted
	 * @param projectSpec the deleted project
	 */
	void projectDeleted(ProjectSpec projectSpec);
}
