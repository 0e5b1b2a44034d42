/*
 * Declares the asynchronous client-side counterpart of ProjectGeneralService for GWT RPC: each
 * method mirrors a service method of the same name and parameters, returns void, and takes an
 * AsyncCallback last, which later receives the result or the thrown exception.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectGeneralServiceAsync {
    /**
     * The raw callback receives its result as Object, so the caller casts it, here to
     * ProjectSummaryUiAdaptor[].
     */
    void getListOfProjects(AsyncCallback callback);
    
    void selectProject(String projectName,
			           AsyncCallback callback);
    
    void cancelEdit(AsyncCallback callback);
    
	void getAvailableProjectTypes(AsyncCallback callback);
	
	void getProjectComponents(AsyncCallback callback);
	void getNumberOfFilesProduced(AsyncCallback callback);
	
	void validateProjectName(String projectName, 
			           AsyncCallback callback);
	
	void createNewProject(String productName, 
			              String projectPrefix, 
	                      AsyncCallback callback);
	
	void copyProject(String existingProjectName, 
			         String newProjectName, 
	                 AsyncCallback callback);
	
	void getProjectByName(String projectName,
            AsyncCallback callback);
	
	/**
	 * Takes no project name, so a save meant for a selected project should follow selectProject's
	 * callback, since separate asynchronous calls are not ordered.
	 */
	void saveProject(AsyncCallback callback);
	
	void deleteProject(String projectName, AsyncCallback callback);
	
	void runProject(String projectName, AsyncCallback callback);
	
	void cancelProject(String projectName, AsyncCallback callback);
	
	void cancelScheduledProject(String projectName, AsyncCallback callback);
	
	void startScheduledProject(String projectName, AsyncCallback callback);

	void mergeProject(String projectName, AsyncCallback callback);
}
