/*
 * Defines the synchronous RPC contract for reading and storing output-format settings. relativeURL
 * is the servlet path that OutputFormatPage appends to the module base URL.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface OutputFormatService extends RemoteService
{
	String relativeURL = "outputFormatService";
	
	OutputFormatUiAdapter getOutputFormatSettings();
	void setOutputFormatSettings(OutputFormatUiAdapter inputData);
}
