/*
 * Servlet for the all-bands availability path; each GET creates a new AvailableBandsRequestHandler
 * and runs it through AbstractServlet's shared flow.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the bands for which the stores hold data.
 */
public class AvailableBandsServlet extends AbstractServlet {

	public static final String BASE_URI = "/retrieval/availability/allBands";
	
	protected AbstractRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response){
		return new AvailableBandsRequestHandler(request, response);
	}
	
}
