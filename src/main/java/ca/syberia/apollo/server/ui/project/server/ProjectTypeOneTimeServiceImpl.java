/*
 * Exposes a one-time project's start time, end time, duration and file interval to the client,
 * converting between stored nanoseconds and ISO 8601 strings or whole seconds. End time and
 * duration are stored separately. getEndTimeFromDuration and getProjectDurationSecsFromEndTime
 * each derive one from the other together with the start time.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.ProjectTypeOneTime;
import ca.syberia.apollo.server.ui.project.client.ProjectTypeOneTimeService;
import ca.syberia.util.DateFormats;

public class ProjectTypeOneTimeServiceImpl extends ProjectGeneralServiceImpl implements ProjectTypeOneTimeService {
	
	@Override
	public String getStartTimePTOT() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		return DateFormats.getISO8601NoZone().formatNanos(project.getStartTimeNanos());
	}
	
	@Override
	public boolean setStartTimePTOT(String startTime) {
		try {
			// Parsing happens before the project is touched, so bad input returns false and leaves
			// the start time unchanged.
			long startTimeMillis = DateFormats.getISO8601NoZone().parseToMillis(startTime);
			ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
			project.setStartTimeNanos(startTimeMillis * 1000000L);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public String getEndTime() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		// A stored end time of 0 is treated as unset and shown as an empty string.
		if (project.getEndTimeNanos() == 0) {
			return new String("");
		}
		return DateFormats.getISO8601NoZone().formatNanos(project.getEndTimeNanos());
	}
	
	@Override
	public String getEndTimeFromDuration() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		return DateFormats.getISO8601NoZone().formatNanos(project.getEndTimeNanosFromDuration());
	}
	
	@Override
	public boolean setEndTime(String endTime) {
		try {
			long endTimeMillis = DateFormats.getISO8601NoZone().parseToMillis(endTime);
			ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
			project.setEndTimeNanos(endTimeMillis * 1000000L);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int getProjectDurationSecs() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		return (int) (project.getProjectDurationNanos() / 1000000000L);
	}
	
	@Override
	public int getProjectDurationSecsFromEndTime() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		long endTimeNanos    = project.getEndTimeNanos();
		long startTimeNanos  = project.getStartTimeNanos();
		// The result truncates to whole seconds; a start of 0 and an end of 90,500,000,000 ns
		// gives 90. It is negative if the end precedes the start.
		return (int) ((endTimeNanos - startTimeNanos) / 1000000000L);
	}
	
	@Override
	public boolean setProjectDurationSecs(int projectDuration) {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		// Casting to long before multiplying avoids int overflow for long durations.
		project.setProjectDurationNanos((long) projectDuration * 1000000000L);
		return true;
	}
	
	@Override
	public int getFileIntervalSecsPTOT() {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		return (int) (project.getFileIntervalNanos() / 1000000000L);
	}
	
	@Override
	public void setFileIntervalSecsPTOT(int fileIntervalSecs) {
		ProjectTypeOneTime project = (ProjectTypeOneTime) getProject();
		project.setFileIntervalNanos((long) fileIntervalSecs * 1000000000L);
	}
}
