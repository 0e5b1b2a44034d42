/*
 * Async twin that GWT requires for OutputLocationService. Each method takes the same arguments
 * plus an AsyncCallback, whose onSuccess receives the boxed Boolean or String result and whose
 * onFailure receives thrown exceptions.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface OutputLocationServiceAsync 
{
	void createBaseDirectory(String baseDir, AsyncCallback callback);

	void setDirectory(String dir, AsyncCallback callback);

	void getDirectory(AsyncCallback callback);
	
	void getSubDirectorySpec(AsyncCallback callback);
	
	void setSubDirectorySpec(String subDir, String filename, AsyncCallback callback);
	
	void getFileNameSpec(AsyncCallback callback);
	
	void validateDirectory(String directory, AsyncCallback callback);
	
	void getSampleOutputPath(OverallConfigUiAdapter adp, AsyncCallback callback);
}
