package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.util.Log;

import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes requests by providing the appropriate packets based on band and time range as well as sequence number range
 * if they are provided.
 * 
 */
public class UseSequenceAndTimeServlet extends AbstractRetrievalServlet<UseSequenceAndTimeRequestHandler>
{
	public static final String BASE_URI = "/retrieval/packetForTimeAndSeqenceRange";

	@Override
	protected UseSequenceAndTimeRequestHandler createRequestHandler( HttpServletRequest request,
			HttpServletResponse response ) throws ParseException
	{
		return new UseSequenceAndTimeRequestHandler( request, response );
	}

	@Override
	protected void handleRequest( HttpServletRequest request, UseSequenceAndTimeRequestHandler requestHandler )
			throws Exception
	{
		String ipAddress = request.getRemoteHost();

		if( Log.isDebug() )
		{
			Log.debug( this, 1, "Start getting packets. Connected to: " + ipAddress + " servlet: "
					+ this.getClass().getName() );
		}

		// Finds the appropriate packets and sends them.
		requestHandler.getAndSendPackets( ipAddress, request );
	}

}
