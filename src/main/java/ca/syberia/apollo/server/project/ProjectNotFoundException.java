package ca.syberia.apollo.server.project;

/**
 * No project with that name or id was found
 *
 */
public class ProjectNotFoundException extends ProjectRegistryException
{
	/**
	 * Thrown by the modify and delete methods when the id or name finds no entry.
	 */
	public ProjectNotFoundException(String message)
	{
		super(message);
	}

}
