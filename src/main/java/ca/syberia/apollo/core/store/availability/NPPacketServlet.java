/*
 * Serves GET requests for NP packets. Each request gets a fresh handler, which is reset and loaded
 * with the channels, packet count and timeout request parameters. Once its channels pass
 * validation, the handler is asked to find and send packets. Finding none gives a 410 response,
 * and any exception gives a 204 carrying the exception's message.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NPPacketServlet extends HttpServlet
{
  private static final String CHANNELS_PARAM = "channels";
  private static final String NUMBER_OF_PACKETS_PARAM = "numberOfPackets";
  private static final String TIME_OUT_PARAMETER = "timeOut";
	
  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {	 
	  // A new handler per request keeps per-request state off the servlet, which is shared across
	  // requests.
	  NPPacketsRequestHandler servletParameters = new NPPacketsRequestHandler();
    
    getNPPackets(request, response, servletParameters);
  }
  
  protected void getNPPackets(HttpServletRequest request, HttpServletResponse response, NPPacketsRequestHandler servletParameters)
  {
    try
    {
      // The reset puts whichever handler is passed in into a known starting state, which matters
      // because this method is protected and can receive a handler built elsewhere.
      servletParameters.getReceivedChannels().clear();
      servletParameters.setChannelsWithExpectedPacketNum(new HashMap<>());
      servletParameters.setAddRemainingPackets(false);
      servletParameters.setLatestPacket(null);
      servletParameters.setChannel(null);
      servletParameters.setSentPacketsNumber(0);
      servletParameters.setStore(null);
      
      getRequestParameters(request, response, servletParameters);
      
      // On invalid channels this method returns without sending anything itself.
      if (!servletParameters.areChannelsValid(true))
    	  return;
      
      servletParameters.getChannelsFromURI();
      
      if ( !servletParameters.findAndSendPackets() )
      {
      	ErrorResponse.sendErrorMessage(servletParameters.getResponse(), HttpServletResponse.SC_GONE, "No packets found!");
      }
    }
    catch (Exception e)
    {
    	Log.warning(this, 1, "Error getting NP Packets", e);
    	ErrorResponse.sendErrorMessage(servletParameters.getResponse(),
        								HttpServletResponse.SC_NO_CONTENT,
        								e.getMessage());
    }
  }
  	
  protected void getRequestParameters(HttpServletRequest request, HttpServletResponse response, NPPacketsRequestHandler servletParameters)
  {
	// The response is stored first so that later error messages can be sent through the handler.
	servletParameters.setResponse(response);
  
	// getParameterValues collects every repeated channels value, or null if none was given.
	servletParameters.setChannels(request.getParameterValues(CHANNELS_PARAM));
	  
	// Passed as raw strings, possibly null when absent; any parsing is left to the handler.
	servletParameters.setNumberOfPackets(request.getParameter(NUMBER_OF_PACKETS_PARAM));
	
	servletParameters.setTimeOut(request.getParameter(TIME_OUT_PARAMETER));
  }   
}
