/*
 * Sends the browser on after a login, always adding message=Login%20Successful to the target.
 * doGet reads the gotoPage parameter and uses isLocalPage to check that it stays on this server.
 * It then either appends the message with withMessage or falls back to the system's initial page,
 * and POST is handled the same way.
 */
package ca.syberia.servlet;

import ca.syberia.apollo.MissionControl;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet redirects a user to the page given in the "gotoPage" parameter, or to the
 * initial page of the system when no page on this server is given, with a login success message.
 */
public class LoginRedirector extends HttpServlet {
	private static final String GOTO_PARAM = "gotoPage";

	public void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws IOException {
	
	    String redirectPage = req.getParameter( GOTO_PARAM );

        // A missing, malformed or off-server target all fall back to the initial page, so a link
        // to another host is never followed.
        if( redirectPage == null || !isLocalPage( redirectPage, req ) )
            resp.sendRedirect( MissionControl.instance().getInitialPage() + "?message=Login%20Successful" );
        else 
            resp.sendRedirect( withMessage( redirectPage ) );		
	}

	private static String withMessage( String page ) {
		// Splits off any fragment so the parameter goes in before it: "a/b?x=1#top" becomes
		// "a/b?x=1&message=Login%20Successful#top", and "a" becomes
		// "a?message=Login%20Successful".
		int hash = page.indexOf( '#' );
		String base = hash < 0 ? page : page.substring( 0, hash );
		String fragment = hash < 0 ? "" : page.substring( hash );
		return base + ( base.indexOf( '?' ) < 0 ? "?" : "&" ) + "message=Login%20Successful" + fragment;
	}

	private static boolean isLocalPage( String page, HttpServletRequest req ) {
		try {
			URI uri = new URI( page );
			// A reference without a scheme counts as local only when it has no authority, so
			// "//other.host/x" is rejected.
			if( uri.getScheme() == null )
				return uri.getRawAuthority() == null;
			String scheme = uri.getScheme();
			return ( "http".equalsIgnoreCase( scheme ) || "https".equalsIgnoreCase( scheme ) )
				&& uri.getHost() != null && uri.getHost().equalsIgnoreCase( req.getServerName() );
		} catch( URISyntaxException e ) {
			return false;
		}
	}

	public void doPost( HttpServletRequest req, HttpServletResponse resp )
	throws IOException {
		doGet( req, resp );
	}
}
