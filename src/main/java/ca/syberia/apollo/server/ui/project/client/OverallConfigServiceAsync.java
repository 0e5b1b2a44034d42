package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * GWT pairs each method here with the same-named one in OverallConfigService, with the callback as
 * the last argument.
 */
public interface OverallConfigServiceAsync {

	// This is an asynchronous interface for getting/setting the overall 
	// config settings on the server.  Callback objects are constructed 
	// in the form of asynchronous callbacks. These callbacks can be 
	// notified when an asynchronous call succeeds or fails.
	public void getOverallConfig(AsyncCallback callback);
	/**
	 * Since the synchronous method is void, onSuccess receives null. The popup only uses it to
	 * hide itself.
	 */
	public void setOverallConfig(OverallConfigUiAdapter adapter, AsyncCallback callback);
}
