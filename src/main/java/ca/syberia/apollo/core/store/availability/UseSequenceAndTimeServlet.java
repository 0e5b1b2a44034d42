package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet to return the packets in the store for the requested bands
 * within a time or sequence range
 *
 */

@SuppressWarnings("serial")
public class UseSequenceAndTimeServlet extends HttpServlet {
    
    //---------- constants ----------
    public static final String BASE_URI = "/retrieval/latestPacket";
			
    /**
	  * The main entry point for the servlet.
	  * 
	  * @param request  is the object that encapsulates the request to the servlet
	  * @param response is the object that encapsulates the response from the servlet
	  */
	public void doGet(HttpServletRequest request, HttpServletResponse response)  {
	    // Any exception, including a bad sequence number thrown from the constructor, is logged
	    // and answered with a 500.
	    try {
	    	
	    	// the first method to call upon receiving a request
	    	// inits the fields
	    	UseSequenceAndTimeRequestHandler requestHandler = new UseSequenceAndTimeRequestHandler(request, response);
	    	
		    // If the request parameters are not valid or the Okeanos has not yet discovered a store 
	    	// then it responds appropriately
		    if (!requestHandler.areParametersValid(request) || requestHandler.isStoreRegistryEmpty()) {
	    		// areParametersValid has already sent the error reply, so nothing more is written
	    		// here.
	    		return;
	    	}
		    
		    String ipAddress = requestHandler.getIpAddress();
		    if(Log.isDebug()) {
		    	Log.debug(this, 1, "Start getting packets. Connected to: " + ipAddress 
		    			+ " servlet: " + getClass().getName());
	    	}
			// If this sends nothing, the handler itself replies with a 400.
			requestHandler.getAndSendPackets(ipAddress, request);
			
	    } catch (Exception e) {
	    	if (Log.isWarning())
		        Log.warning(this, 500, "Caught exception while serving request!", e);
	        ErrorResponse.sendErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
	    }
    }
}
