/*
 * Serves the current discovery neighbours over HTTP. GET and POST behave the same, and the
 * response body is the NetworkInstrument array written with Java object serialization.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscoveryServlet extends HttpServlet
{

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Assumes the global service locator is an ApolloDiscoveryLocator; any other locator
        // causes a ClassCastException.
        ApolloDiscoveryLocator locator = (ApolloDiscoveryLocator) GlobalServiceLocator.getServiceLocator();
        Discovery discovery = locator.getApolloDiscovery();
        NetworkInstrument[] neighbours = discovery.getInstrumentArray();

        // Only writing the response is guarded. An IOException there is logged and swallowed, so
        // the client receives whatever was written before the failure.
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
            out.writeObject(neighbours);
            out.flush();
            out.close();
        } catch (IOException e)
        {
            Log.error(this, 4, e.getMessage());
        }
    }
}
