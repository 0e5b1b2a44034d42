/*
 * Keeps retrieval project specs as templated entries in a configuration resource library and
 * commits every change through the configuration service. Lookups scan all entries one by one,
 * matching either the name without regard to case or the URI, and ProjectFactory turns a match
 * back into a ProjectSpec. Add, modify and delete are synchronized on the library and share one
 * order: find or create the entry, change it, dumpCache, then commitChanges. Reads are not
 * synchronized. The inner ProjectTemplateOwner supplies the table that holds the entries and the
 * label for each one.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceLibrary;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.rdf.schema.Label;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ProjectLibraryImpl extends ResourceLibrary implements ProjectLibrary
{
	public static final Token RETRIEVAL_PROJECT_LIBRARY_RESOURCE_URI =
		PredefinedTokens.RESOURCE_PROJECT_LIBRARY;

	public static final Token TYPE_RETRIEVAL_PROJECT_LIBRARY =
		PredefinedTokens.NMX_TYPE_PROJECT_LIBRARY;

	public static final NmxString LABEL =
		new NmxString("Retrieval Project Library");

	/**
	 * The constructor is private, so create is how an instance is obtained, and init(true) has
	 * already run before it is returned.
	 */
	public static ProjectLibraryImpl create()
	{
		ProjectLibraryImpl library =
			new ProjectLibraryImpl();

		library.init(true);

		return library;
	}

	private ProjectLibraryImpl()
	{
		super(RETRIEVAL_PROJECT_LIBRARY_RESOURCE_URI, TYPE_RETRIEVAL_PROJECT_LIBRARY,
			-1, new Label(LABEL));
	}

	/**
	 * Supplies the inner ProjectTemplateOwner as the owner of this library's project entries.
	 */
	protected AbstractTemplateOwner createTemplateOwner()
	{
		return new ProjectTemplateOwner();
	}

	@Override
	public synchronized void addProject(ProjectSpec spec)
		throws ProjectAlreadyExistsException, ProjectValidationException, ProjectRegistryException
	{
		// make sure we don't already have a project of that name
		TemplatedEntry projectTemplate =
			getProjectTemplate(spec.getName());

		// Names are unique regardless of case, because the name lookup uses equalsIgnoreCase;
		// adding Alpha while alpha exists throws ProjectAlreadyExistsException.
		if (projectTemplate != null)
		{
			throw new ProjectAlreadyExistsException(
				"A project with name " + spec.getName() + " already exists");
		}

		// projectTemplate is null here after the name check. If addTemplatedEntry itself throws,
		// nothing is deleted; once it returns, any later failure finds the new entry in the catch
		// block.
		try
		{
			// create a new project template and copy values into it
			projectTemplate = addTemplatedEntry(null);
			// Times are stored as whole seconds: Date.getTime() milliseconds divided by 1000, so
			// 1999 ms gives 1. The spec's id changes only after a successful commit, so a failed
			// add leaves it as it was.
			spec.copyIntoTemplatedEntry(projectTemplate);

			// store the creation time in the CREATIONTIME_TYPE value
			projectTemplate.setValue(
				ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT,
				ProjectTemplateCreator.CREATIONTIME_TYPE,
				new NmxNumber(new Date().getTime() / 1000));

			// do a little clean up
			dumpCache();

			// commit changes, really store it
			ConfigServiceFinder.get().commitChanges(this);

			// refresh our id once added
			spec.setId(projectTemplate.getUri());
		}
		catch (Exception e)
		{
			// drop the half-made entry so the library is as it was before the add
			if (projectTemplate != null)
			{
				deleteTemplatedEntry(projectTemplate.getUri());
			}

			throw new ProjectRegistryException(
				"A problem occurred when adding project " + spec.getName(), e);
		}
	}

	@Override
	public synchronized void modifyProject(ProjectSpec spec)
		throws ProjectNotFoundException, ProjectValidationException, ProjectRegistryException
	{
		// we look up by the id when doing a modify
		TemplatedEntry projectTemplate =
			getProjectTemplate(spec.getId());

		// The lookup is by id rather than name, so a spec whose name has changed still rewrites
		// its own entry.
		if (projectTemplate == null)
		{
			throw new ProjectNotFoundException(
				"Project " + spec.getName() + " has identifier " + spec.getId()
					+ " and no project with this identifier exists");
		}

		// A failure while copying or committing is wrapped in ProjectRegistryException with the
		// cause kept; the entry is not removed.
		try
		{
			// copy the project's values into the existing project template
			spec.copyIntoTemplatedEntry(projectTemplate);

			// store the new modification time
			projectTemplate.setValue(
				ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT,
				ProjectTemplateCreator.MODIFICATIONTIME_TYPE,
				new NmxNumber(new Date().getTime() / 1000));

			// The modification time uses the same seconds-since-epoch value as the creation time
			// in addProject.
			dumpCache();

			// commit the changes
			ConfigServiceFinder.get().commitChanges(this);
		}
		catch (Exception e)
		{
			throw new ProjectRegistryException(
				"A problem occurred when modifying project " + spec.getName(), e);
		}
	}

	@Override
	public synchronized void deleteProject(String name)
		throws ProjectNotFoundException, ProjectRegistryException
	{
		// look up the project by name
		TemplatedEntry projectTemplate =
			getProjectTemplate(name);

		if (projectTemplate == null)
		{
			throw new ProjectNotFoundException(
				"A project with name " + name + " does not exist");
		}

		// Delegates by URI so the removal and commit steps live in one method; both are
		// synchronized on this object, and Java locks are reentrant, so the nested call does not
		// block.
		deleteProject(projectTemplate.getUri());
	}

	@Override
	public synchronized void deleteProject(NmxField id)
		throws ProjectNotFoundException, ProjectRegistryException
	{
		// look up the project by id
		TemplatedEntry projectTemplate =
			getProjectTemplate(id);

		if (projectTemplate == null)
		{
			throw new ProjectNotFoundException(
				"No project with id " + id + " exists");
		}

		// The entry is removed before the commit; a CommitException is wrapped in
		// ProjectRegistryException, and the entry is not restored here.
		deleteTemplatedEntry(projectTemplate.getUri());

		try
		{
			// do a little clean up
			dumpCache();

			// commit the changes
			ConfigServiceFinder.get().commitChanges(this);
		}
		catch (CommitException ce)
		{
			throw new ProjectRegistryException(
				"A problem occurred when deleting the project", ce);
		}
	}

	@Override
	public ProjectSpec getProject(String name) throws ProjectRegistryException
	{
		// look up the project by name
		TemplatedEntry projectTemplate =
			getProjectTemplate(name);

		// Returns null rather than throwing when nothing matches; an entry with an unknown project
		// type still throws ProjectRegistryException from ProjectFactory.
		return (projectTemplate == null)
			? null
			: ProjectFactory.createProject(projectTemplate);
	}

	@Override
	public ProjectSpec getProject(NmxField id) throws ProjectRegistryException
	{
		// look up the project by id
		TemplatedEntry projectTemplate =
			getProjectTemplate(id);

		return (projectTemplate == null)
			? null
			: ProjectFactory.createProject(projectTemplate);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see ca.syberia.apollo.server.project.ProjectLibrary#getAllProjects()
	 */
	@Override
	public List<ProjectSpec> getAllProjects() throws ProjectRegistryException
	{
		// Builds a fresh ProjectSpec for each entry on every call, so the list is a snapshot, and
		// a single entry of unknown type makes the whole call throw.
		List<ProjectSpec> projects =
			new ArrayList<ProjectSpec>();

		// The cast through raw Collection types the entries as TemplatedEntry; an element of any
		// other class would throw ClassCastException when assigned from i.next().
		for (Iterator<TemplatedEntry> i =
			((Collection<TemplatedEntry>) (Collection) getTemplateOwner().getEntries()).iterator(); i.hasNext();)
		{
			TemplatedEntry projectTemplateEntry =
				i.next();

			projects.add(ProjectFactory.createProject(projectTemplateEntry));
		}

		return projects;
	}

	private TemplatedEntry getProjectTemplate(String name)
	{
		// find the project with that name, ignoring case
		TemplatedEntry projectTemplate =
			null;

		for (Iterator<TemplatedEntry> i =
			((Collection<TemplatedEntry>) (Collection) getTemplateOwner().getEntries()).iterator(); i.hasNext();)
		{
			TemplatedEntry projectTemplateEntry =
				i.next();

			String projectName =
				projectTemplateEntry.getConfigResource(
					ProjectTemplateCreator.PROJECT_NAME_TYPE,
					-1).getValue().getString();

			// Returns the first entry whose name matches without regard to case, or null. A null
			// name throws NullPointerException here as soon as there is at least one entry.
			if (name.equalsIgnoreCase(projectName))
			{
				projectTemplate = projectTemplateEntry;
				break;
			}
		}

		return projectTemplate;
	}

	private TemplatedEntry getProjectTemplate(NmxField id)
	{
		// find the project with that id
		TemplatedEntry projectTemplate =
			null;

		for (Iterator<TemplatedEntry> i =
			((Collection<TemplatedEntry>) (Collection) getTemplateOwner().getEntries()).iterator(); i.hasNext();)
		{
			TemplatedEntry projectTemplateEntry =
				i.next();

			// Matches by equals on the entry URI; by the equals contract a null id matches no
			// entry, so null is returned.
			if (projectTemplateEntry.getUri().equals(id))
			{
				projectTemplate = projectTemplateEntry;
				break;
			}
		}

		return projectTemplate;
	}

	/**
	 * Holds the project entries in a table named by the library URI plus the table suffix, typed
	 * TYPE_RETRIEVAL_PROJECT, and labels each entry.
	 */
	private class ProjectTemplateOwner extends JavaDefinedTemplateOwner
	{
		public ProjectTemplateOwner()
		{
			super(new MultiField(new NmxField[]{
					RETRIEVAL_PROJECT_LIBRARY_RESOURCE_URI, PredefinedTokens.SUFFIX_TABLE}),
					new Label(new NmxString("Retrieval Projects")),
					ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT, -1);

			// Initializes inside the constructor, so the owner is ready as soon as
			// createTemplateOwner returns it.
			init(true);
		}

		/* (non-Javadoc)
		 * @see ca.syberia.cfg.templates.AbstractTemplateOwner#createTemplateCreator()
		 */
		protected ResourceOwnerLocal createTemplateCreator(ResourceOwnerFactory factory)
		{
			// The template for each entry comes from ProjectTemplateCreator under the project
			// library's table-entry resource.
			return ProjectTemplateCreator.create(
				PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY);
		}

		/* (non-Javadoc)
		 * @see ca.syberia.cfg.templates.AbstractTemplateOwner#getEntryLabel(ca.syberia.meta.Label, int)
		 */
		protected Label getEntryLabel(Label templateLabel, int itemIndex)
		{
			// Labels each entry as Retrieval Project Data indexed by itemIndex; templateLabel is
			// not used.
			return new Label(NmxFieldFactory.makeIndexed(NmxFieldFactory
				.load("Retrieval Project Data"), itemIndex), true);
		}

	}
}
