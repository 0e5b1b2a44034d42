/*
 * Servlet for the available map region path; each GET creates a new MapRegionRequestHandler and
 * runs it through AbstractServlet's validate-and-dispatch flow.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AvailableMapRegionServlet extends AbstractServlet {
	
	public static final String BASE_URI = "/retrieval/availableMapRegion";
	

	protected AbstractRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response){  
		return new MapRegionRequestHandler(request, response);
	}
	
}
