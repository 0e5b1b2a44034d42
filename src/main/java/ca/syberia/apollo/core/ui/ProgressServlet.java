/*
 * Answers a progress poll with a JSON object holding an optional message and a percentDone for a
 * ProgressMonitor. addResponse records user activity, then getMonitor takes the monitor id from
 * the monitorId parameter or else the path info, and looks it up first in the session, then in the
 * servlet context. If no monitor is found and doneIfGone is true, the poll reports 100 percent
 * instead of an error.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.UserActivityMonitor;
import ca.syberia.web.json.JsonObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet returns a JSON representation of the <code>ProgressMonitor</code>
 * information.
 */
public class ProgressServlet extends AbstractJsonResponseServlet
{
    public static final String PARAM_PROGRESSMONITOR    = "monitorId";
    public static final String PARAM_DONEIFGONE         = "doneIfGone";

    @Override
    protected boolean addResponse(
        JsonObject json,
        HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        UserActivityMonitor.instance().touch(req);

        // A missing or unrecognised parameter parses as false.
        boolean doneIfGone = Boolean.parseBoolean(req.getParameter(PARAM_DONEIFGONE));
        ProgressMonitor monitor = getMonitor(req, resp, doneIfGone);
        // Returning false stops the base class from writing a body. This happens when no monitor
        // was found and either doneIfGone is off or getMonitor has already sent an error.
        if (monitor == null && (!doneIfGone || resp.isCommitted()))
        {
            return false;
        }

        String message = (monitor == null ? null : monitor.getMessage());
        if (message != null)
            json.put("message", message);

        json.put("percentDone", (monitor == null ? 100 : monitor.getPercentDone()));
        return true;
    }

    private ProgressMonitor getMonitor(
        HttpServletRequest req,
        HttpServletResponse resp,
        boolean doneIfGone) throws IOException
    {
        String monitorId = req.getParameter(PARAM_PROGRESSMONITOR);
        if (monitorId == null)
        {
            String pathInfo = req.getPathInfo();
            // A path of "/" or no path info leaves no id, while "/abc" gives the id "abc".
            if (pathInfo == null || pathInfo.length() < 2)
            {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Must set a monitorId");
                return null;
            }

            monitorId = pathInfo.substring(1);
        }

        //---- Find the monitor in the session first
        ProgressMonitor monitor = (ProgressMonitor)req.getSession().getAttribute(monitorId);
        if (monitor == null)
        {
            //---- Maybe the query is for an application wide monitor
            monitor = (ProgressMonitor)req.getSession().getServletContext().getAttribute(monitorId);
            // With doneIfGone set, no error is sent, so the caller can answer 100 percent.
            if (monitor == null && !doneIfGone)
            {
                resp.sendError(HttpServletResponse.SC_GONE, "Progress Monitor '" + monitorId + "' does not exist");
            }
        }

        return monitor;
    }
}
