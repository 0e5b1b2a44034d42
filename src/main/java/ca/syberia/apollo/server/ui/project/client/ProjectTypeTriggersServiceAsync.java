/*
 * Asynchronous form of the triggers service: each method mirrors one there, delivering its result
 * or failure to the callback instead of returning it.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectTypeTriggersServiceAsync {

	void getPreTriggerSecs(AsyncCallback callback);
	void setPreTriggerSecs(int secs, AsyncCallback callback);
	void getPostTriggerSecs(AsyncCallback callback);
	void setPostTriggerSecs(int secs, AsyncCallback callback);
	void getTriggers(AsyncCallback callback);
	void setTriggerData (String[] data, AsyncCallback callback);
	
}
