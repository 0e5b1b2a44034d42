/*
 * Synchronous RPC contract for one-time project timing. Its setters return whether the server
 * accepted the value, and its derived getters compute end time or duration from the other.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface ProjectTypeOneTimeService extends RemoteService {
	/**
	 * Path appended to the module base URL when the page binds its proxy.
	 */
	public static final String relativeURL = "projectTypeOneTimeService";
	public boolean setStartTimePTOT(String value);
	public String getStartTimePTOT();
	public boolean setEndTime(String value);
	public String getEndTime();
	public String getEndTimeFromDuration();
	public boolean setProjectDurationSecs(int secs);
	public int getProjectDurationSecs();
	public int getProjectDurationSecsFromEndTime();
	public int getFileIntervalSecsPTOT();
	public void setFileIntervalSecsPTOT(int secs);
}
