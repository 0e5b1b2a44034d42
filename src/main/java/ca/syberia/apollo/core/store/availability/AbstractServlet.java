/*
 * Base GET servlet that creates a fresh handler for each request through createRequestHandler,
 * validates its parameters, and dispatches to the active-store path or the all-stores path. Any
 * exception is logged as a warning and answered with a 500 that carries no message.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends HttpServlet {
	
    protected abstract AbstractRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response);
 
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		try {
			AbstractRequestHandler requestHandler = createRequestHandler(request, response);
			String ipAddress = requestHandler.getIpAddress();
			
			if (Log.isDebug()) {
				Log.debug(this, 1, "Start getting requested info. Connected to the servlet.");
			} 
			// Nothing is written here for invalid input; any error reply must come from the
			// validity checks themselves.
			if (!requestHandler.areParametersValid()) {
				return;
			}
			
			if (requestHandler.isThereAnActiveStore()) 
				requestHandler.handleRequestForActiveStore(ipAddress, request);
			else
				requestHandler.handleRequestWhenNoActiveStore(ipAddress, request);
			
		}
		catch (Exception e) {
			if (Log.isWarning()) {
				Log.warning(this, 500, "Caught exception while serving request!", e);			}
			ErrorResponse.sendErrorMessage(response, 500, null);            
		}	
	}

}
