/*
 * GWT RPC service for reading and writing a project type's pre and post trigger times in seconds
 * and its trigger names.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface ProjectTypeTriggersService extends RemoteService {
	
	/**
	 * Appended to the module base URL to form the service endpoint.
	 */
	public static final String relativeURL = "projectTypeTriggersService";

	int getPreTriggerSecs ();
	
	boolean setPreTriggerSecs (int secs);

	int getPostTriggerSecs ();
	
	boolean setPostTriggerSecs (int secs);

	String[] getTriggers ();
	
	boolean setTriggerData (String[] data);
	
}
