package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.SerializableException;

import java.util.List;

/**
 * GWT RPC interface. Every method here must have a same-named void counterpart in
 * ProjectGeneralServiceAsync that takes the same arguments plus an AsyncCallback.
 */
public interface ProjectGeneralService extends RemoteService {
	/**
	 * Interface fields are implicitly public static final, so this is a constant.
	 */
	String relativeURL = "projectGeneralService";
	
	/**
	 * Get a list of the configured projects.
	 * 
	 * @return - The list of projects.
	 */
    ProjectSummaryUiAdaptor[] getListOfProjects();
    
    /**
     * Select a project by name.
     * 
     * @param projectName
     */
    public void selectProject(String projectName) throws SerializableException;
    
    /**
     * SerializableException can cross GWT RPC, so failures declared with it reach the client
     * callback's onFailure.
     */
    public void cancelEdit() throws SerializableException;

    /**
     * Get an array containing the names of the available Product/Project types.
	 * These are the types of projects that the user can create/add.
     * 
     * @return String[]
     */
	public String[] getAvailableProjectTypes();
	
	/**
	 * Get a list of project components used by the current projects filters.
	 * 
	 * @return A list of the components.
	 * @throws SerializableException
	 */
    List getProjectComponents() throws SerializableException;
	
	/**
	 * Get the number of files produced by the current projects filters.
	 * 
	 * @return An integer representing the number of files.
	 */
	public int getNumberOfFilesProduced();
    
    /**
     * Validate a project name.
     * 
     * @param projectName
     * @return
     */
    boolean validateProjectName(String projectName) throws SerializableException;
    
    /**
     * Create a new project for the given product, named from the given prefix.
     * 
     * @param productName
     * @param projectPrefix
     * @return
     */
    ProjectSummaryUiAdaptor createNewProject(String productName, String projectPrefix) throws SerializableException;

    /**
     * Create a new project based on an existing project.
     * @param existingProjectName
     * @param newProjectName
     * @return
     * @throws SerializableException
     */
    ProjectSummaryUiAdaptor copyProject(String existingProjectName, String newProjectName) throws SerializableException;
    
    /**
     * Get a project by its name.
     * 
     * @param projectName
     */
    ProjectSummaryUiAdaptor getProjectByName(String projectName) throws SerializableException;
    
    /**
     * Takes no project name, unlike deleteProject and the run, cancel, start and merge methods
     * that follow.
     */
    ProjectSummaryUiAdaptor saveProject() throws SerializableException;
    
    void deleteProject(String projectName) throws SerializableException;
    
    void runProject(String projectName) throws SerializableException;
    
    boolean cancelProject(String projectName) throws SerializableException;
    
    boolean cancelScheduledProject(String projectName) throws SerializableException;
    
    boolean startScheduledProject(String projectName) throws SerializableException;
    
    boolean mergeProject(String projectName) throws SerializableException;
}
