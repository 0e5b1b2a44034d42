package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UseSequenceAndTimeServlet extends HttpServlet
{
	public static final String BASE_URI = "/retrieval/packetForTimeAndSeqenceRange";

	/**
	 * UseSequenceAndTimeServlet's GET method sends, as a stream of NP packets, the packets of the given
	 * bands within the requested time and/or sequence range.  If there are no such packets an error
	 * is sent to the client.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			UseSequenceAndTimeRequestHandler requestHandler =
				new UseSequenceAndTimeRequestHandler( request, response );
			
			// A failed validation has already sent a 400 response, so returning here writes
			// nothing more.
			if(requestHandler.areParametersValid(request) == false || requestHandler.isStoreRegistryEmpty() )
			{
				return;
			}

			String ipAddress = requestHandler.getIpAddress();

			if(Log.isDebug()) Log.debug( this, 1, 
					new StringBuffer().append("Start getting packets. Connected to: ").append(ipAddress).
					append(" servlet: ").append(this.getClass().getName()).toString());
			
			requestHandler.getAndSendPackets(ipAddress,request);
		}
		// catch unexpected exceptions
		catch(Exception e)
		{
			ErrorResponse.sendErrorMessage( response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null );
		}
	}

}
