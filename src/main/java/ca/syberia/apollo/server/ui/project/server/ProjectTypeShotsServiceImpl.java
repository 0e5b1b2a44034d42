/*
 * Lets the client manage the shot list of a shots-type project by passing each call through to the
 * project object from getProject(). It also checks shot times against the ISO 8601 format without
 * a time zone.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.project.ProjectTypeShots;
import ca.syberia.apollo.server.ui.project.client.ProjectTypeShotsService;
import ca.syberia.apollo.server.ui.project.client.ShotInfo;
import ca.syberia.util.DateFormats;

public class ProjectTypeShotsServiceImpl extends ProjectGeneralServiceImpl implements ProjectTypeShotsService {
	
	/**
	 * Validate startTime value and returns it in nanos
	 */
	@Override
	public long validateShotTime(String startTime) {
		try {
			long startTimeMillis = DateFormats.getISO8601NoZone().parseToMillis(startTime);
			// Converts milliseconds to nanoseconds. The -1 in the catch signals any parse failure
			// to the caller.
			return startTimeMillis * 1000000L;
		} catch (Exception e) {
			return -1;
		}
	}
	
	@Override
	public String[] getAllShots() {
		ProjectTypeShots project = (ProjectTypeShots) getProject();
		// The project's arrays and booleans are returned as they are, with no conversion here.
		return project.getShotListAsStringArray();
	}
	
	@Override
	public boolean addShot(ShotInfo shotInfo) {
		ProjectTypeShots project = (ProjectTypeShots) getProject();
		return project.addShot(shotInfo);
	}
	
	@Override
	public boolean removeShots(String[] shotNames) {
		ProjectTypeShots project = (ProjectTypeShots) getProject();
		return project.removeShots(shotNames);
	}
	
	@Override
	public void removeAllShots() {
		ProjectTypeShots project = (ProjectTypeShots) getProject();
		project.removeAllShots();
	}
    
    public int getNumberOfDiscreteEvents() {
		// Unlike the other methods, this one needs no cast and returns 0 when there is no current
		// project, so it works for any project type.
		ProjectSpec project = getProject();
        if (project == null) {
            return 0;
        }
		return project.getNumberOfDiscreteEvents();
    }
}
