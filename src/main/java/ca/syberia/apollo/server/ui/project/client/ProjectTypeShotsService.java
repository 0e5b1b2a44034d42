/*
 * Declares the remote service that validates shot times and adds, lists and removes shots by name.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.RemoteService;

public interface ProjectTypeShotsService extends RemoteService {
	public static final String relativeURL = ("projectTypeShotsService");

	/**
	 * The page treats a returned -1 as an invalid time.
	 */
	public long validateShotTime(String shotTimeStr);

	public String[] getAllShots();

	public boolean addShot(ShotInfo shotInfo);

	public boolean removeShots(String[] shotNames);

	public void removeAllShots();
}
