/*
 * Asynchronous GWT counterpart of ProjectStatusService: each method takes the same arguments plus
 * an AsyncCallback that receives the result.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectStatusServiceAsync {
    public void getChannelStatusList(String remoteProjectId, AsyncCallback callback);
    public void getChannelDetailsList(String sourceSite, 
                                      String remoteProjectId, 
                                      AsyncCallback callback);
    
}
