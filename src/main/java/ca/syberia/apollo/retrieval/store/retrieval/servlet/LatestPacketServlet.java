/*
 * Serves the most recent packet of one band from the active store. createRequestHandler builds a
 * LatestPacketRequestHandler for each request, and handleRequest logs the client address and
 * passes it to that handler.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LatestPacketServlet extends AbstractRetrievalServlet<LatestPacketRequestHandler>
{
    public static final String BASE_URI = "/retrieval/latestPacket";

    @Override
    protected LatestPacketRequestHandler createRequestHandler(HttpServletRequest request, HttpServletResponse response)
    {
        return new LatestPacketRequestHandler(request, response);
    }

    
    @Override
    protected void handleRequest(HttpServletRequest request, LatestPacketRequestHandler requestHandler) throws Exception
    {
        // The client address is used only in debug messages.
        String theConnectorIP = request.getRemoteAddr();

        if (Log.isDebug())
        {
            Log.debug(this, 1, "Start getting latest packet. Connected to: " + theConnectorIP + " servlet: "
                    + this.getClass().getName());
        }

        // Only the active store is queried here, not every registered store.
        requestHandler.sendLatestPacketWhenActiveStore(theConnectorIP);
    }
}
