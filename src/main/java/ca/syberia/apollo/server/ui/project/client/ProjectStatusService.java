/*
 * Declares the synchronous remote interface that fetches a project's channel status list and, for
 * one source site, its channel details.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface ProjectStatusService extends RemoteService {
	/**
	 * Relative service name; interface fields are implicitly static and final.
	 */
	public static String relativeURL = "projectStatusService";
    public ChannelStatusUiAdapter[] getChannelStatusList(String projectId);  
    public ChannelDetailsUiAdapter[] getChannelDetailsList(String sourceSite, 
                                                           String projectId);  
}
