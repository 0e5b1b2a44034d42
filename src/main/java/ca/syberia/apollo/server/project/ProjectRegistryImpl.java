/*
 * Keeps an in-memory map of project specifications keyed by project id and mirrors each change
 * into the project library that the configuration service resolves for this instrument. init()
 * fills the map from that library. Adding or modifying a project validates it, writes its scnl
 * table, updates the library, stores a clone in the map and then notifies the registered
 * listeners, in that order. Lookups return clones, so callers cannot change registry state. Every
 * public method that touches the map or the listener set is synchronized on this instance.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectRegistryImpl implements ProjectRegistry {

    /**
     * Holds one entry per project id. The values are private copies: add and modify store clones,
     * while init stores the library's objects directly.
     */
    private final Map<NmxField, ProjectSpec> m_projectSpecifications;
    /**
     * A HashSet, so adding the same listener twice keeps one entry. It is iterated while the
     * registry lock is held.
     */
    private final Set<ProjectEventListener> m_eventListeners;

    public ProjectRegistryImpl() {
        m_projectSpecifications = new HashMap<NmxField, ProjectSpec>();
        m_eventListeners = new HashSet<ProjectEventListener>();
    }

    /**
     * Presizes the list to the map size and clones each spec, so changes made to the returned list
     * never reach the registry. Order follows HashMap iteration and is not stable.
     */
    public synchronized List<ProjectSpec> getAllProjects() {
        List<ProjectSpec> projectsClone = new ArrayList<ProjectSpec>(m_projectSpecifications.values().size());
        for (ProjectSpec projectSpec : m_projectSpecifications.values()) {
            projectsClone.add((ProjectSpec) projectSpec.clone());
        }
        return projectsClone;
    }

    /**
     * Scans the values and compares with equals rather than using the map key. Returns a clone of
     * the first match, or null when no id matches.
     */
    public synchronized ProjectSpec getProjectById(NmxField projectId) {
        for (ProjectSpec projectSpec : m_projectSpecifications.values()) {
            if (projectSpec.getId().equals(projectId)) {
                return (ProjectSpec) projectSpec.clone();
            }
        }
        return null;
    }

    /**
     * Scans like the NmxField overload and returns a clone of the match, or null if there is none.
     */
    public synchronized ProjectSpec getProjectById(String projectId) {
        for (ProjectSpec projectSpec : m_projectSpecifications.values()) {
            // Parses the argument into the field type the ids are stored as (a multi-field), so an id
            // written with getString() finds its project again.
            if (projectSpec.getId().equals(NmxFieldFactory.load(projectId))) {
                return (ProjectSpec) projectSpec.clone();
            }
        }
        return null;
    }

    /**
     * The match is case-insensitive and returns the first hit in map iteration order, so "Site1"
     * and "SITE1" resolve to the same project. A null name throws NullPointerException from
     * equalsIgnoreCase.
     */
    public synchronized ProjectSpec getProjectByName(String projectName) {
        for (ProjectSpec projectSpec : m_projectSpecifications.values()) {
            if (projectName.equalsIgnoreCase(projectSpec.getName())) {
                return (ProjectSpec) projectSpec.clone();
            }
        }
        return null;
    }

    public synchronized void addProject(final ProjectSpec projectSpec)
            throws ProjectAlreadyExistsException, ProjectRegistryException {

        // Ensure the project does not already exist and does not overflow the
        // max number of retrieval projects
        if (m_projectSpecifications.containsKey(projectSpec.getId())) {
            throw new ProjectAlreadyExistsException("Cannot add project " + projectSpec.getName()
                    + " because it already exists");
        }
        int maxNumRetrievalProjects = ApplicationConfigurationServiceFinder.get().getMaxSavedProjects();
        // The new entry must still fit the limit. With a limit of 10 and 10 stored, 11 > 10, so
        // the add is rejected. With 9 stored, the add passes.
        if (m_projectSpecifications.size() + 1 > maxNumRetrievalProjects) {
            throw new ProjectRegistryException("Cannot add project " + projectSpec.getName()
                    + " because there is a limit of " + maxNumRetrievalProjects + " projects");
        }

        // Validate the project, write the scn file, and create the new project template
        projectSpec.validate();
        // Runs after validate and before the library update. If the table write fails, the library
        // and the map stay untouched.
        writeScnlTable(projectSpec);
        try {
            getRetrievalProjectLibrary().addProject(projectSpec);
            // The map is updated only after the library accepts the project, and it stores a
            // clone. Later changes the caller makes to projectSpec do not leak in. Listeners still
            // receive the caller's own object.
            m_projectSpecifications.put(projectSpec.getId(), (ProjectSpec) projectSpec.clone());
            Log.info(this, 1, "Successfully added project " + projectSpec.getName());
            for (ProjectEventListener eventListener : m_eventListeners) {
                eventListener.projectAdded(projectSpec);
            }
        } catch (ProjectRegistryException e) {
            Log.error(this, 2, "Failed to add project " + projectSpec.getName(), e);
            throw e;
        }
    }

    private void writeScnlTable(final ProjectSpec projectSpec) throws ProjectRegistryException {
        try {
            projectSpec.getScnlTable().writeScnTable(projectSpec.getScnlTableFileName());
        } catch (final Exception e) {
            final String message =
                    "Failed to save project (" + projectSpec.getName() + ") due to a problem writing the scnl table: "
                            + e.getMessage();
            Log.error(this, 7, message, e);
            throw new ProjectRegistryException(message, e);
        }
    }

    public synchronized void modifyProject(final ProjectSpec projectSpec) throws ProjectNotFoundException,
            ProjectRegistryException {

        if (!m_projectSpecifications.containsKey(projectSpec.getId())) {
            throw new ProjectNotFoundException("Cannot modify project " + projectSpec.getName()
                    + " because it does not exist");
        }
        int maxNumRetrievalProjects = ApplicationConfigurationServiceFinder.get().getMaxSavedProjects();
        // Unlike addProject there is no +1, because a modify does not grow the map. The check
        // rejects only when the stored count already exceeds the limit, for example 11 stored with
        // a limit of 10.
        if (m_projectSpecifications.size() > maxNumRetrievalProjects) {
            throw new ProjectRegistryException("Cannot modify project " + projectSpec.getName()
                    + " because there is a limit of " + maxNumRetrievalProjects + " projects");
        }

        projectSpec.validate();
        writeScnlTable(projectSpec);
        try {
            getRetrievalProjectLibrary().modifyProject(projectSpec);
            m_projectSpecifications.put(projectSpec.getId(), (ProjectSpec) projectSpec.clone());
            Log.info(this, 3, "Successfully modified project " + projectSpec.getName());
            for (ProjectEventListener eventListener : m_eventListeners) {
                eventListener.projectModified(projectSpec);
            }
        } catch (ProjectRegistryException e) {
            Log.error(this, 4, "Failed to modify project " + projectSpec.getName(), e);
            throw e;
        }
    }

    /**
     * Resolves the id to a name and then deletes by that name. The nested synchronized call
     * re-enters the same lock.
     */
    public synchronized void deleteProjectById(NmxField projectId) throws ProjectNotFoundException,
            ProjectRegistryException {
        ProjectSpec projectSpec = getProjectById(projectId);
        if (projectSpec == null) {
            throw new ProjectNotFoundException("Cannot delete project with id " + projectId
                    + " because it does not exist");
        }
        deleteProjectByName(projectSpec.getName());
    }

    public synchronized void deleteProjectById(String projectId) throws ProjectNotFoundException,
            ProjectRegistryException {
        // Parses the string into an NmxField before the lookup.
        ProjectSpec projectSpec = getProjectById(NmxFieldFactory.load(projectId));
        if (projectSpec == null) {
            throw new ProjectNotFoundException("Cannot delete project with id " + projectId
                    + " because it does not exist");
        }
        deleteProjectByName(projectSpec.getName());
    }

    public synchronized void deleteProjectByName(String projectName) throws ProjectNotFoundException,
            ProjectRegistryException {
        // Keeps the stored object, not a clone, so the listeners and the later map removal both
        // use the registry's own entry.
        ProjectSpec spec = null;
        for (ProjectSpec projectSpec : m_projectSpecifications.values()) {
            if (projectName.equalsIgnoreCase(projectSpec.getName())) {
                spec = projectSpec;
                break;
            }
        }
        if (spec == null) {
            throw new ProjectNotFoundException("Cannot delete project with name " + projectName
                    + " because it does not exist");
        }

        try {
            // The library is addressed by the name the caller passed, not by the stored spec's
            // spelling of it.
            getRetrievalProjectLibrary().deleteProject(projectName);
            Log.info(this, 5, "Successfully deleted project with name " + projectName);
            for (ProjectEventListener eventListener : m_eventListeners) {
                eventListener.projectDeleted(spec);
            }
        } catch (ProjectRegistryException e) {
            Log.error(this, 6, "Failed to delete project with name" + projectName, e);
            throw e;
        } finally {
            // TODO: is it a problem that we remove the project from the in-memory registry even for
            // failure cases?
            m_projectSpecifications.remove(spec.getId());
        }
    }

    /**
     * Looked up again on every call instead of cached. The resource registry must implement
     * ProjectResourceRegistry, or the cast throws ClassCastException.
     */
    private ProjectLibrary getRetrievalProjectLibrary() {
        return ((ProjectResourceRegistry) ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get()))
                .getProjectLibrary();
    }

    // ------- Service interface methods -------
    public String getServiceName() {
        return "Project Registry";
    }

    /**
     * Expected to run before the other operations. On a ProjectRegistryException it only logs, so
     * the map keeps whatever it held, which is empty on a first call.
     */
    public synchronized void init() {
        try {
            List<ProjectSpec> existingProjects = getRetrievalProjectLibrary().getAllProjects();
            for (ProjectSpec projectSpec : existingProjects) {
                // Stores the library's objects directly without cloning them.
                m_projectSpecifications.put(projectSpec.getId(), projectSpec);
            }
        } catch (ProjectRegistryException e) {
            Log.error(this, 1,
                    "Unable to retrieve existing projects.  Retrieval project management will not work properly!", e);
        }
    }

    public synchronized void addEventListener(ProjectEventListener listener) {
        m_eventListeners.add(listener);
    }

    public synchronized void removeEventListener(ProjectEventListener listener) {
        m_eventListeners.remove(listener);
    }
}
