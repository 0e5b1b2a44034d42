package ca.syberia.web;

import ca.syberia.web.security.WebUserRealm;

/**
 * The embedded web server of an application, as the service locator hands it out: started and
 * stopped by context name, with form authentication switched on or off while it runs.
 */
public interface ServletApp {

	/**
	 * Sets the directory that static pages and images are served from. Call it before
	 * startServer.
	 */
	public void setResourceBase(String base);

	/**
	 * Starts a server on the port, serving the context, authenticating against the realm and
	 * mapping the filters that the factory describes.
	 */
	public void startServer(int port, String contextName, WebUserRealm realm, FilterFactory filterFactory);

	/**
	 * Stops every server that serves the context.
	 */
	public void stopServer(String contextName) throws InterruptedException;

	/**
	 * Adds the security constraints to the root context of the running server.
	 */
	public void turnOnAuthentication() throws Exception;

	/**
	 * Removes the security constraints from the root context of the running server.
	 */
	public void turnOffAuthentication() throws Exception;

}
