/*
 * Creates a DataAvailabilityRequestHandler for each request.
 */
package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAvailabilityServlet extends AbstractServlet {

	
	
	public static final String BASE_URI = "/retrieval/availability/";

	

	protected AbstractRequestHandler createRequestHandler(
			HttpServletRequest request, HttpServletResponse response) {
		try {
			return new DataAvailabilityRequestHandler(request,response);
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage(response,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Can not construct DataAvailabilityServlet!");
				
		}
		return null;
	}
		

}
