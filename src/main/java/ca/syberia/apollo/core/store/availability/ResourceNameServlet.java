package ca.syberia.apollo.core.store.availability;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that returns the resources found for a request.
 * <p>
 * Note that this servlet is thread safe since no state information is shared between
 * requests.
 */
public class ResourceNameServlet extends HttpServlet  {

	/**
	 * Serves a GET request for resources of a given type.
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {

    	try{        		            		            
       		ResourceNameRequestHandler resourceParams=new ResourceNameRequestHandler(request, response);			 		

       		// A null return format ends the request here without writing anything more.
       		if (resourceParams.getReturnFormat()==null)
       			return;		

			else{
				
			resourceParams.findAndSendResources();			

			}			           		        
    	}
    	catch(Exception e){
    		// Any exception, including one thrown after the handler already sent an error, is
    		// answered with a 500 and no message.
    		ErrorResponse.sendErrorMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
    	}    	    	    	    
	}

}
