package ca.syberia.web;

import static org.junit.Assert.fail;

import ca.syberia.web.security.NmxRealm;

import org.junit.Test;
import org.mortbay.jetty.servlet.ServletHttpContext;

/** Starting the Jetty server of a servlet app. */
public class JettyServletAppTest
{
    private static final String CONTEXT = "/jettyServletAppTest";

    /** A server that cannot start, here for a servlet class that is not there, says so to its caller. */
    @Test
    public void serverThatCannotStartThrows() throws Exception
    {
        JettyServletApp app = new JettyServletApp()
        {
            protected void addServlets(ServletHttpContext context) throws Exception
            {
                context.addServlet("Missing", "/missing/*", "ca.syberia.web.NoSuchServlet");
            }
        };
        try
        {
            app.startServer(0, CONTEXT, NmxRealm.getEmptyRealm());
            fail("the server did not start, yet no error reached the caller");
        }
        catch (RuntimeException expected)
        {
        }
        finally
        {
            app.stopServer(CONTEXT);
        }
    }
}
