package ca.syberia.apollo.server.project;

/**
 * A project already exists by the same name
 *
 */
public class ProjectAlreadyExistsException extends ProjectRegistryException
{
	/**
	 * Thrown by addProject when an existing project has the same name, compared ignoring case.
	 */
	public ProjectAlreadyExistsException(String message)
	{
		super(message);
	}

}
