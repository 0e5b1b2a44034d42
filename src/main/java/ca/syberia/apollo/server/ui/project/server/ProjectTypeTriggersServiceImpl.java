/*
 * Lets the client read and change a triggers-type project's pre-trigger and post-trigger seconds
 * and its trigger data, passing each call through to the project from getProject().
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.server.project.ProjectTypeTriggers;
import ca.syberia.apollo.server.ui.project.client.ProjectTypeTriggersService;

public class ProjectTypeTriggersServiceImpl extends ProjectGeneralServiceImpl implements ProjectTypeTriggersService {

	@Override
	public int getPreTriggerSecs() {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		return project.getPreTriggerSecs();
	}
	
	@Override
	public boolean setPreTriggerSecs(int preSeconds) {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		// The value is stored before it is checked, so a false result still leaves it set. False
		// means the value is negative or both windows are now zero; pre 0 with post 10 returns
		// true, and pre 0 with post 0 returns false.
		project.setPreTriggerSecs(preSeconds);
		if (preSeconds < 0 || (preSeconds == 0 && project.getPostTriggerSecs() == 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public int getPostTriggerSecs() {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		return project.getPostTriggerSecs();
	}

	@Override
	public boolean setPostTriggerSecs(int postSeconds) {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		// The same rules hold as for the pre-trigger setter, with the two windows swapped.
		project.setPostTriggerSecs(postSeconds);
		if (postSeconds < 0 || (postSeconds == 0 && project.getPreTriggerSecs() == 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public String[] getTriggers() {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		return project.getTriggersAsStringArray();
	}
	
	@Override
	public boolean setTriggerData(String[] triggerInfo) {
		ProjectTypeTriggers project = (ProjectTypeTriggers) getProject();
		// Always returns true, since the data is handed to the project without any check here.
		project.setTriggerData(triggerInfo);
		return true;
	}
}
