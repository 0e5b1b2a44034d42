/*
 * Answers a GET with the current retrieval mark as plain text, first storing a new mark if the
 * request path carries one. A new value is set on the configuration service and then committed,
 * and only after that is the mark read back, so a successful update echoes the committed value.
 * Each failure during the update sends an HTTP error and returns before anything is read or
 * written.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.cfg.AcceptException;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ProposeException;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Fetches the current retrieval mark, first setting it to the value given in the path if there is one.
*/
@Deprecated
public class RetrievalMarkServlet extends HttpServlet
{

    public static final String BASE_URI = "/retrieval/retrievalMark";

    protected @Override
    void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        NmxField resource = ConfigServiceFinder.get().getResourceByName( PredefinedTokens.RESOURCE_RETRIEVAL_RETRIEVALMARK );

        String path = req.getPathInfo();
        // A null path or a bare "/" skips the update and only reads. A path such as "/abc" has
        // length 4, so it is treated as a new value.
        if ( path != null  &&  path.length() > 1 )
        {
            // Drops the leading slash, so "/abc" becomes "abc".
            String retrievalMarkValue = path.substring( 1 );
            NmxField value = NmxFieldFactory.load( retrievalMarkValue, true );
            try
            {
                // The value is set and then committed. A ProposeException from this step is
                // reported to the client as a malformed date and time.
                ConfigServiceFinder.get().setValue( resource, value );
                ConfigServiceFinder.get().commit();
            }
            catch ( ProposeException pe )
            {
                resp.sendError( HttpServletResponse.SC_BAD_REQUEST, "Invalid value '" + retrievalMarkValue
                        + "' received for new retrieval mark.  Expecting a date and time in the format 'yyyy-mm-dd hh:mm:ss'." );
                return;
            }
            catch ( AcceptException ae )
            {
                // Accept and commit failures are server-side, so they return 500 rather than 400.
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to accept configuration changes." );
                return;
            }
            catch ( CommitException ce )
            {
                resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to commit configuration." );
                return;
            }
        }

        NmxField value = ConfigServiceFinder.get().getValue( resource );
        String retrievalMarkValue = value.getString();
        PrintWriter writer = resp.getWriter();
        // An empty mark is sent as the literal text "null", so the body is never empty.
        if ( retrievalMarkValue.length() > 0 )
        {
            writer.write( retrievalMarkValue );
        }
        else
        {
            writer.write( "null" );
        }
        writer.close();
    }

}
