package ca.syberia.web.restful;

import java.util.Map;

/**
 * A resource that remote clients control through HTTP requests, registered by name in the
 * RestfulResourceRegistry.
 */
public abstract class AbstractRestfulResource {

	/**
	 * Handles a POST to the resource.
	 *
	 * @param pathInfo the request path below the servlet, for example "/current/runState"
	 * @param parameters the request parameters, each name with all its values
	 * @param host the host that sent the request
	 * @return true if the request was accepted, false if it was rejected
	 */
	public abstract boolean handlePost(String pathInfo, Map<String, String[]> parameters, String host);

}
