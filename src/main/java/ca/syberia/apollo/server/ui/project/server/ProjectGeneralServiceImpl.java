/*
 * Server side of the project-management RPC: it lists, validates, creates, copies, saves, deletes,
 * runs and schedules projects held in the project registry. Each HTTP session has one working
 * project, kept in a static map keyed by session id. selectProject, createNewProject, copyProject
 * and cancelEdit replace that entry and getProject reads it, so edits made through this class and
 * its subclasses change an in-memory object until saveProject writes it to the registry. Run,
 * cancel, schedule and merge calls instead fetch the stored project by id and hand it to the run
 * scheduler. Failures are logged and rethrown as SerializableException so the client receives
 * them.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.BootstrapServlet;
import ca.syberia.apollo.server.project.AbstractProjectBase;
import ca.syberia.apollo.server.project.ProjectAlreadyExistsException;
import ca.syberia.apollo.server.project.ProjectFactory;
import ca.syberia.apollo.server.project.ProjectNotFoundException;
import ca.syberia.apollo.server.project.ProjectRegistryException;
import ca.syberia.apollo.server.project.ProjectRegistryFinder;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ProjectType;
import ca.syberia.apollo.server.project.ProjectTypeArchive;
import ca.syberia.apollo.server.project.ScheduledProject;
import ca.syberia.apollo.server.store.b.ProjectRunScheduler;
import ca.syberia.apollo.server.ui.project.client.ProjectGeneralService;
import ca.syberia.apollo.server.ui.project.client.ProjectSummaryUiAdaptor;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import com.google.gwt.user.client.rpc.SerializableException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

public class ProjectGeneralServiceImpl

    extends RemoteServiceServlet

    implements ProjectGeneralService
{
    /**
     * Because the map is static, every instance of this servlet and its subclasses shares one
     * session-to-project table; the synchronized wrapper serializes each individual map call.
     */
    private static Map<String, ProjectSpec>
            m_currentProjects = Collections.synchronizedMap(new HashMap<String, ProjectSpec>());


    @Override
    public void init()
        throws ServletException

    {
        // Bootstrapping happens only while no global service locator exists; once one exists,
        // neither super.init() nor the bootstrap runs.
        if (GlobalServiceLocator.getServiceLocator() == null)
        {
            super.init();
            BootstrapServlet bootstrap = new BootstrapServlet();
            bootstrap.init();
        }
    }


    public String[] getAvailableProjectTypes()
    {
        return ProjectType.getAsStringArray();
    }


    public ProjectSummaryUiAdaptor[] getListOfProjects()
    {
        List<ProjectSpec> projects = ProjectRegistryFinder.get().getAllProjects();
        List<String> names = new ArrayList<String>();
        // Projects are indexed by name so the sorted names can be mapped back to their summaries.
        // If two projects share a name, the last one's summary appears in both positions.
        Map<String, ProjectSpec> nameMap = new HashMap<String, ProjectSpec>();
        for(ProjectSpec p : projects)
        {
            names.add(p.getName());
            nameMap.put(p.getName(), p);
        }
        Collections.sort(names);
        List<ProjectSummaryUiAdaptor> summaries = new ArrayList<ProjectSummaryUiAdaptor>();
        for(String n : names)
        {
            summaries.add(nameMap.get(n).getShortSummary());
        }
        return summaries.toArray(new ProjectSummaryUiAdaptor[summaries.size()]);
    }


    protected String getSessionId()
    {
        // getSession() creates a session if none exists, so a first call gets a fresh id that has
        // no project mapped to it.
        return getThreadLocalRequest().getSession().getId();
    }


    protected ProjectSpec getProject()
    {
        return getProject(getSessionId());
    }


    /**
     * This is static so code holding only a session id can find that session's working project; it
     * returns null when no project has been selected.
     */
    public static ProjectSpec getProject(String sessionId)
    {
        return m_currentProjects.get(sessionId);
    }


    public ProjectSummaryUiAdaptor getProjectByName(String projectName)
        throws SerializableException
    {
        ProjectSpec p = ProjectRegistryFinder.get().getProjectByName(projectName);
        // A name the registry doesn't know is reported to the client as an error, not as a null
        // summary.
        if(p == null)
        {
            Log.error(this, 0, "Can't get project " + projectName);
            throw new SerializableException("Can't get project " + projectName);
        }
        return p.getShortSummary();
    }


    public List getProjectComponents()
        throws SerializableException
    {
        ProjectSpec p = getProject();
        if(p == null)
        {
            Log.error(this, 0, "Can't get project");
            throw new SerializableException("Can't get project");
        }
        return getProject().getComponentIds();
    }


    public int getNumberOfFilesProduced()
    {
        ProjectSpec project = getProject();
        if(project == null)
        {
            return 0;
        }
        return project.getNumberOfFilesProduced();
    }


    public void selectProject(String id)
        throws SerializableException
    {
        ProjectSpec project = null;
        try
        {
            project = ProjectRegistryFinder.get().getProjectById(id);
            String sessionId = getSessionId();
            // If the registry returns null for the id, null is stored and the session is left with
            // no working project.
            m_currentProjects.put(sessionId, project);
        }
        catch(Exception e)
        {
            Log.error(this, 7, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
    }


    public boolean validateProjectName(String projectName)
        throws SerializableException
    {
        boolean isValid = true;
        try
        {
            // A name already in the registry is rejected before the format check runs.
            ProjectSpec p = ProjectRegistryFinder.get().getProjectByName(projectName);
            if(p != null)
            {
                return false;
            }
            AbstractProjectBase.validateProjectName(projectName);
        }
        catch(IllegalArgumentException iae)
        {
            // An IllegalArgumentException from either call counts as an invalid name; any other
            // failure is sent to the client as an error.
            return false;
        }
        catch(Exception e)
        {
            Log.error(this, 7, "Error validating project name " + projectName, e);
            throw new SerializableException(e.getMessage());
        }
        return isValid;
    }


    public ProjectSummaryUiAdaptor createNewProject(String projectName, String projectType)
        throws SerializableException
    {
        // The duplicate check runs before the factory. The new project goes only into the session,
        // not the registry, until saveProject is called.
        if(ProjectRegistryFinder.get().getProjectByName(projectName) != null)
        {
            String errMsg = "\"" + projectName  + "\" already exists";
            Log.error(this, 0, errMsg);
            throw new SerializableException(errMsg);
        }

        ProjectSpec newProject;
        try
        {
            newProject = ProjectFactory.createProject(projectName,
                    ProjectType.parseProjectTypeFromDisplayName(projectType));
            String sessionId = getSessionId();
            m_currentProjects.put(sessionId, newProject);
            return new ProjectSummaryUiAdaptor(projectName, newProject.getType().toString());
        }
        catch(Exception e)
        {
            Log.error(this, 8, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
    }


    public ProjectSummaryUiAdaptor copyProject(String projectId, String newProjectName)
        throws SerializableException
    {
        try
        {
            // Selecting first loads the source into the session, so getProject() returns it for
            // cloning. The copy gets a null id and the new name, replaces the source in the map
            // and is then stored through saveProject.
            selectProject(projectId);
            ProjectSpec copy = (ProjectSpec) (getProject().clone());
            copy.setId(null);
            copy.setName(newProjectName);
            m_currentProjects.remove(getSessionId());
            m_currentProjects.put(getSessionId(), copy);
            saveProject();
        }
        catch(Exception e)
        {
            Log.error(this, 9, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }

        // The copy is looked up again by name to get its registry id and is then selected.
        // getProjectByName throws when the name is missing, so the null branch is reached only if
        // the summary itself is null.
        ProjectSummaryUiAdaptor newPsua = getProjectByName(newProjectName);
        if(newPsua != null)
        {
            selectProject(newPsua.getProjectId());
            return newPsua;
        }
        else
        {
            return null;
        }
    }


    public void cancelEdit()
        throws SerializableException
    {
        ProjectSpec project = getProject();
        ProjectSpec projectOriginal;
        try
        {
            // Discards unsaved edits by reloading the stored project that has the working
            // project's name. With no project selected, the resulting exception is caught and sent
            // to the client.
            projectOriginal = ProjectRegistryFinder.get().getProjectByName(getProject().getName());
        }
        catch(Exception e)
        {
            Log.error(this, 7, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
        m_currentProjects.put(getSessionId(), projectOriginal);
    }


    public ProjectSummaryUiAdaptor saveProject()
        throws SerializableException
    {
        ProjectSummaryUiAdaptor result = null;
        try
        {
            // Adding is tried first; ProjectAlreadyExistsException means the project is already
            // stored, so the code falls back to modifyProject.
            ProjectRegistryFinder.get().addProject(getProject());
            result = getProject().getShortSummary();
        }
        catch(ProjectAlreadyExistsException paee)
        {
            try
            {
                ProjectRegistryFinder.get().modifyProject(getProject());
                result = getProject().getShortSummary();
            }
            catch(ProjectNotFoundException pnfe)
            {
                Log.error(this, 10, "Problem modifying project", pnfe);
                throw new SerializableException(pnfe.getMessage());
            }
            catch(ProjectRegistryException pre)
            {
                Log.error(this, 11, "Problem modifying project", pre);
                throw new SerializableException(pre.getMessage());
            }
            catch(Exception e)
            {
                Log.error(this, 3, "Problem modifying project", e);
                throw new SerializableException(e.getMessage());
            }
        }
        catch(ProjectRegistryException pre)
        {
            Log.error(this, 12, "Problem saving project", pre);
            throw new SerializableException(pre.getMessage());
        }
        catch(Exception e)
        {
            Log.error(this, 13, "Problem saving project", e);
            throw new SerializableException(e.getMessage());
        }
        return result;
    }


    public void deleteProject(String id)
        throws SerializableException
    {
        try
        {
            // Only the registry entry is removed; a session holding this project keeps its map
            // entry.
            ProjectRegistryFinder.get().deleteProjectById(id);
        }
        catch(Exception e)
        {
            Log.error(this, 14, "Problem deleting project", e);
            throw new SerializableException("Problem deleting project " + e);
        }
    }


    public void runProject(String id)
            throws SerializableException
    {
        try
        {
            // The stored version is fetched by id, so the scheduler runs what was last saved, not
            // the session's working copy.
            ProjectSpec project = ProjectRegistryFinder.get().getProjectById(id);
            ProjectRunScheduler.getInstance().runProject(project);
        }
        catch(Exception e)
        {
            Log.error(this, 16, "Problem running the project", e);
            throw new SerializableException("Problem running project " + e);
        }
    }


    public boolean cancelProject(String id)
        throws SerializableException
    {
        try
        {
            ProjectSpec project = ProjectRegistryFinder.get().getProjectById(id);
            ProjectRunScheduler.getInstance().cancelRun(project.getId());
        }
        catch(Exception e)
        {
            Log.error(this, 18, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
        // The result is always true; failure is signalled only by the exception.
        return true;
    }


    public boolean startScheduledProject(String id)
        throws SerializableException
    {
        ProjectSpec p = null;
        try
        {
            p = ProjectRegistryFinder.get().getProjectById(id);
            // Only archive projects are handled; any other type fails the cast, and that exception
            // is reported like any other error. The manual-project exception is also caught below
            // and rethrown with its message.
            if(((ProjectTypeArchive) p).isManual())
            {
                throw new SerializableException("Manual projects can't be scheduled.");
            }
            ((ProjectTypeArchive) p).setScheduleEnabled(true);
            // The schedule flag is set before the scheduler call so the catch can reset it to
            // false. On success, the changed flag is persisted by modifyProject.
            ProjectRunScheduler.getInstance().runProject((ScheduledProject) p);
        }
        catch (Exception e)
        {
            if(p != null)
            {
                ((ProjectTypeArchive) p).setScheduleEnabled(false);
            }
            Log.error(this, 19, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
        try
        {
            // If this write fails, the scheduler change stays in place and only the registry
            // update is reported as failed.
            ProjectRegistryFinder.get().modifyProject(p);
        }
        catch(Exception e)
        {
            Log.error(this, 3, "Problem modifying project", e);
            throw new SerializableException(e.getMessage());
        }
        return true;
    }


    public boolean cancelScheduledProject(String id)
        throws SerializableException
    {
        ProjectSpec p = null;
        try
        {
            p = ProjectRegistryFinder.get().getProjectById(id);
            if(((ProjectTypeArchive) p).isManual())
            {
                throw new SerializableException("Manual projects can't be unscheduled.");
            }
            // The project is unscheduled before its flag is cleared, and the flag is then
            // persisted in the same way as in startScheduledProject.
            ProjectRunScheduler.getInstance().unschedule(p.getId());
            ((ProjectTypeArchive) p).setScheduleEnabled(false);
        }
        catch(Exception e)
        {
            Log.error(this, 21, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
        try
        {
            ProjectRegistryFinder.get().modifyProject(p);
        }
        catch(Exception e)
        {
            Log.error(this, 3, "Problem modifying project", e);
            throw new SerializableException(e.getMessage());
        }
        return true;
    }


    public boolean mergeProject(String id)
            throws SerializableException
    {
        try
        {
            ProjectSpec project = ProjectRegistryFinder.get().getProjectById(id);
            // The time ranges are copied into a HashSet, so the scheduler receives each distinct
            // range once.
            ProjectRunScheduler.getInstance().mergeProject(project, new HashSet(project.getTimeRanges()));
        }
        catch(Exception e)
        {
            Log.error(this, 23, e.getMessage(), e);
            throw new SerializableException(e.getMessage());
        }
        return true;
    }

    
}
