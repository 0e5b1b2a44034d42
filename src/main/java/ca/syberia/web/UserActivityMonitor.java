package ca.syberia.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Collects the signs of user activity, such as page requests and the keep-alive ticks of a long
 * download, and passes each one on to the user interface timeout, so that an active user is not
 * timed out.
 */
public class UserActivityMonitor {

	private static final UserActivityMonitor s_instance = new UserActivityMonitor();

	private UserActivityMonitor() {
	}

	public static UserActivityMonitor instance() {
		return s_instance;
	}

	/**
	 * Records activity now: the user interface timeout starts again.
	 */
	public void touch() {
		UITimeoutTimer.instance().touch();
	}

	/**
	 * Records the activity shown by a request from the user.
	 */
	public void touch(HttpServletRequest request) {
		touch();
	}
}
