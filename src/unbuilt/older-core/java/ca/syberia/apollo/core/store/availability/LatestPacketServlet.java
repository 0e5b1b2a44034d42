/*
 * Handles a GET for the latest packet of one band. It builds a handler around the response and
 * stops early if the store registry is empty or the band is missing. Otherwise it reads from the
 * active store when there is one, and from all registered stores when there is not. Any exception
 * becomes a 500 with no message.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LatestPacketServlet extends HttpServlet {

		
	 public static final String BASE_URI = "/retrieval/latestPacket";
  
	  public LatestPacketServlet()
	  {
	    super();
	  }
  

	  
	  
	  /**
	   * When access is via GET, the returned packet is
	   * the most recent stored packet for the specified band.
	   */
	  public void doGet(HttpServletRequest request, HttpServletResponse response) 
	  {		  
				  
			try {

				LatestPacketRequestHandler requestHandler = 
							new LatestPacketRequestHandler(response);
				
				String ipAddress =  requestHandler.getIpAddress();	

				
				if(Log.isDebug())
				Log.debug(this, 1, "Start getting latest packet. Connected to: " + 
										ipAddress + " servlet: " + getClass().getName());

				// Because of short-circuiting, the band is checked, and its 400 written, only when
				// the registry is not empty.
				if(requestHandler.isStoreRegistryEmpty() ||
							!requestHandler.isBandValid(request)) 
							return;
		        else if(requestHandler.isThereAnActiveStore())
		        {	       
		        	requestHandler.sendLatestPacketWhenActiveStore(request, ipAddress);
		        }
		        else
		        {		        	
		        	requestHandler.sendLatestPacketWhenMultipleStores(request, ipAddress) ;
		        }
		        
			} catch (Exception e) {
				
				ErrorResponse.sendErrorMessage(response, 
						500, null);
			}
	  }

	 
}
