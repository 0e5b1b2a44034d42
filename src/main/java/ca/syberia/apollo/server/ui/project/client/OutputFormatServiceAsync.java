/*
 * Asynchronous form of OutputFormatService used by the client. Each call returns at once, and its
 * result or failure is passed to the AsyncCallback.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OutputFormatServiceAsync
{
	void getOutputFormatSettings(AsyncCallback _async);
	void setOutputFormatSettings(OutputFormatUiAdapter inputData, AsyncCallback _async);
}
