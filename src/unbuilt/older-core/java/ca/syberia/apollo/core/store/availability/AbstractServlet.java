/*
 * Serves HTTP GET requests by asking the subclass for a fresh request handler, then validating its
 * parameters and sending it down one of two paths. If a store is active, only that store is
 * queried. Otherwise the handler may gather data from every registered store. Any exception on
 * either path becomes a 500 error.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.util.Log;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServlet extends HttpServlet
{
    protected abstract AbstractRequestHandler createRequestHandler (HttpServletRequest request,
                                                                    HttpServletResponse response);

    /**
     * Every request information is passed to the AbstractRequestHandler
     * to process.
     */
    public void doGet (HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // The handler is built per request; its constructor stores the response and parses the
            // bandId parameters, so it must exist before any other call.
            AbstractRequestHandler requestHandler = createRequestHandler (request,
                                                                          response);
            String ipAdress = requestHandler.getIpAddress ();
            if (Log.isDebug ())
                Log.debug (this, 1,
                           "Start getting requested info. Connected to the servlet.");

            // check if given parameters are valid
            if (!requestHandler.areParametersValid ())
            {
                // When validation fails, doGet writes nothing itself.
                return;
            }

            if (requestHandler.isThereAnActiveStore ())
            {
                requestHandler.handleRequestForActiveStore (ipAdress, request);
            }
            else
            // there is no active store now
            {
                requestHandler.handleRequestWhenNoActiveStore (ipAdress,
                                                               request);
            }
        }
        catch (Exception e)
        {
            // The reply is a 500 with a null message.
            ErrorResponse.sendErrorMessage (response,
                                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                            null);
        }

    }// doGet

}// AbstractServlet
