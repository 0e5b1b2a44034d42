package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.HtmlUtilities;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SharedKeyServlet extends HttpServlet {

	public static final String urlPattern = "/key";
	
	// use this one to construct the URL
	public static final String keyServletURLSuffix = "/key";
	
	public SharedKeyServlet() {
		super();
	}
	
	/**
	 * Convenience method for building the key url from the given url
	 *
	 * @return String
	 */
	public static String getKeyUrl(String url) {
		// Drops the last path segment of url and appends the key suffix, so the key URL sits
		// beside the page.
		return HtmlUtilities.chopAfterLastSlash(url) + keyServletURLSuffix;
	}
	
	protected void doGet( HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		try {
			// first find the shared key holder
			SecurityLocator locator = (SecurityLocator) GlobalServiceLocator.getServiceLocator();
			SharedKeyHolder keyHolder = locator.getSharedKeyHolder();
			
			// getSession() creates a session if none exists, so a key can always be looked up.
			MasterKeyHolder.SharedKey key = keyHolder.getSharedKey( request.getSession() );
			
			// write out the key
			PrintWriter writer = response.getWriter();
			writer.write( key.getAsString());
			writer.flush();
		} catch ( Exception ex ) {
			// Any failure, including a missing holder or key, reaches the container as a
			// ServletException with its cause.
			throw new ServletException( ex );
		}			
	}
	
	/**
	 * Only GET serves the key; POST is answered with 400.
	 */
	protected void doPost( HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		// we don't accept posts, generate an error
		response.sendError( response.SC_BAD_REQUEST, "Does not accept posts at this URL");
		
		return;
	}
}
