/*
 * Asynchronous counterpart of the shot service; each call passes its result, boxed if primitive,
 * to the callback.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ProjectTypeShotsServiceAsync {

	public void validateShotTime(String shotTimeStr, AsyncCallback callback);

	public void getAllShots(AsyncCallback callback);

	public void addShot(ShotInfo shotInfo, AsyncCallback callback);

	public void removeShots(String[] shotNames, AsyncCallback asyncCallback);

	/**
	 * The underlying call returns no value.
	 */
	public void removeAllShots(AsyncCallback asyncCallback);

}
