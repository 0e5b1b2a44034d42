package ca.syberia.apollo.core.ui;

import ca.syberia.web.json.JsonObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for all Servlets returning JSON responses.
 */
public abstract class AbstractJsonResponseServlet extends HttpServlet
{
    public static final String CONTENT_TYPE_JSON = "text/x-json";

    public AbstractJsonResponseServlet()
    {
    }

    /**
     * Invoked to add information to the JSON response.
     * If this returns false the response write will be aborted.
     */
    protected abstract boolean addResponse(
        JsonObject json,
        HttpServletRequest req,
        HttpServletResponse resp) throws IOException;


    //-------------------------------------------------------------------------
    //  HttpServlet implementation 

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        JsonObject json = new JsonObject();
        if (addResponse(json, req, resp))
        {
            resp.setContentType(CONTENT_TYPE_JSON);
            byte[] result = json.toString().getBytes(resp.getCharacterEncoding());
            resp.setContentLength(result.length);
            resp.setStatus(HttpServletResponse.SC_OK);

            resp.getOutputStream().write(result);
        }
    }

}
