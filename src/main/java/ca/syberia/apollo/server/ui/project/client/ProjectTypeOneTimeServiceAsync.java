/*
 * Asynchronous counterpart the client calls. Each method mirrors one in ProjectTypeOneTimeService
 * with an added callback, whose onSuccess receives the return value as an Object that the page
 * casts to Boolean, String or Integer.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectTypeOneTimeServiceAsync {
	void setStartTimePTOT(String value, AsyncCallback callback);
	void getStartTimePTOT(AsyncCallback callback);
	void setEndTime(String value, AsyncCallback callback);
	void getEndTime(AsyncCallback callback);
	void getEndTimeFromDuration(AsyncCallback callback);
	void setProjectDurationSecs(int secs, AsyncCallback callback);
	void getProjectDurationSecs(AsyncCallback callback);
	void getProjectDurationSecsFromEndTime(AsyncCallback callback);
	void getFileIntervalSecsPTOT(AsyncCallback callback);
	void setFileIntervalSecsPTOT(int secs, AsyncCallback callback);
}
