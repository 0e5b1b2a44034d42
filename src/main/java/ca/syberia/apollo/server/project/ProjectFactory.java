/*
 * Builds ProjectSpec objects in two ways. One maps a name and ProjectType onto one of five
 * concrete project classes. The other reads the name and type out of a stored templated entry and
 * builds the spec the same way. It then gives the spec the entry's URI as its id and loads the
 * remaining attributes from that entry.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.cfg.TemplatedEntry;

public class ProjectFactory
{
	private ProjectFactory()
	{
	}

	public static ProjectSpec createProject(
		String name,
		ProjectType type) throws ProjectRegistryException
	{
		ProjectSpec spec = null;

		// Any type other than these five, null included, ends in the ProjectRegistryException
		// below.
		if (type == ProjectType.ARCHIVE)
		{
			spec = new ProjectTypeArchive(name);
		}
		else if (type == ProjectType.EVENTS)
		{
			spec = new ProjectTypeEvents(name);
		}
		else if (type == ProjectType.ONE_TIME)
		{
			spec = new ProjectTypeOneTime(name);
		}
		else if (type == ProjectType.SHOTS)
		{
			spec = new ProjectTypeShots(name);
		}
		else if (type == ProjectType.TRIGGERS)
		{
			spec = new ProjectTypeTriggers(name);
		}
		else
		{
			throw new ProjectRegistryException("Unknown project type -- "
				+ type);
		}

		return spec;
	}

	public static ProjectSpec createProject(TemplatedEntry te) throws ProjectRegistryException
	{
		// parse out our name and type
		String name = te.getConfigResource(
			ProjectTemplateCreator.PROJECT_NAME_TYPE, -1).getValue().getString();
		String typeStr = te.getConfigResource(
			ProjectTemplateCreator.PROJECT_TYPE_TYPE, -1).getValue().getString();
		ProjectType type = ProjectType.parseProjectType(typeStr);

		// An unknown type string stored in the entry surfaces here as ProjectRegistryException.
		ProjectSpec spec = createProject(name, type);

		// The id is set before loadAttributes; the cast requires every concrete spec to extend
		// AbstractProjectBase.
		spec.setId(te.getUri());
		((AbstractProjectBase) spec).loadAttributes(te);

		return spec;
	}

}
