package ca.syberia.apollo.core.ui;

import ca.syberia.util.Log;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extension of HttpServlet that improves the performance of updates by
 * allowing the updates to only contain the changes made rather than the
 * whole page.
 */
public abstract class UpdateServlet extends HttpServlet {

	/**
	 * Allows the servlet to add the updates to the goodies as instructed
	 * by the request.
	 * @param goodies the JsonGoodies to add to
	 * @param req the HttpServletRequest to read parameters from
	 * @param resp the HttpServletResponse
	 */
	protected abstract void doUpdate(JsonGoodies goodies, HttpServletRequest req, HttpServletResponse resp) throws IOException;


	/**
	 * The name of the Goodies object as stored in the session.
	 * @return the session attribute name
	 */
	protected abstract String getGoodiesParamName();


	/**
	 * Allows the children to provide their own path to them for refreshing.
	 * @return the resource for this servlet instance.
	 */
	protected abstract String getPath();
	
	/**
	 * Interval for updating the page.
	 * @return the time until the next update in ms 
	 */
	protected String getInterval()
	{
		// Returned as a string because it goes straight into the update map, e.g. "5000".
		return Integer.toString(5000);
	}


	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws IOException {
		JsonGoodies goodies = initGoodies(req);

		// The servlet's own updates go in first; jsp, interval and time are added after, so they
		// are in every response.
		doUpdate(goodies, req, resp);
		goodies.addUpdate("jsp", getPath());
		goodies.addUpdate("interval", getInterval());
		goodies.addUpdate("time", "" + System.currentTimeMillis());
		
		String updates = goodies.getUpdates().toString();
		// Produces e.g. "parent.updates = {...};\n", which is evaluated in the child frame and
		// assigns to the parent window.
		String js = "parent.updates = " + updates + ";\n";
		
		// Only the exact parameter "true" (any case) marks an initial load, which just stores the
		// updates and leaves it to the parent page to process them.
		boolean initialLoad = "true".equalsIgnoreCase(req.getParameter("initial"));
		if (!initialLoad) {
			js += "parent.processUpdates();\n";	
		}
		resp.setContentType("text/javascript");
		resp.getWriter().print(js);	
		resp.setContentLength(js.length());
		// The goodies object stays in the session, so it is emptied after each response.
		goodies.clear(); //why hold onto data you don't need??
	}


	/**
	 * One JsonGoodies per session per attribute name; it is created on the first request and reset
	 * with init() on later ones.
	 */
	private JsonGoodies initGoodies(HttpServletRequest req) {
		JsonGoodies goodies = (JsonGoodies)req.getSession().getAttribute(getGoodiesParamName());
		if (goodies == null){
			goodies = new JsonGoodies();
			req.getSession().setAttribute(getGoodiesParamName(), goodies);
		}
		else{
			goodies.init();
		}
		return goodies;
	}

	/**
	 * Updates are read-only, so POST gets 405 with an empty body.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp){
		Log.error(this, 0, "Cannot POST to UpdateServlets");
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		resp.setContentLength(0);
	}

}
