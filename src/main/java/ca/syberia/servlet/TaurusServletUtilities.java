/*
 * Classifies the requesting browser from its User-Agent header. One check needs the whole header
 * to equal a fixed name, ignoring case; the other two look for a case-sensitive substring anywhere
 * in the header.
 */
package ca.syberia.servlet;

import javax.servlet.http.HttpServletRequest;

public class TaurusServletUtilities {
	
    private static final String TAURUS_BROWSER_USER_AGENT = "Konqueror";
	private static final String INTERNET_EXPLORER_USER_AGENT = "MSIE";
	private static final String FIREFOX_USER_AGENT = "Firefox";

	public static boolean isTaurusBrowser( HttpServletRequest request ) {
	    return request.getHeader("User-Agent").equalsIgnoreCase( TAURUS_BROWSER_USER_AGENT );
	}

	public static boolean isInternetExplorer( HttpServletRequest request ) {
		return request.getHeader("User-Agent").indexOf( INTERNET_EXPLORER_USER_AGENT ) > -1;
	}

	public static boolean isFirefox( HttpServletRequest request ) {
		return request.getHeader("User-Agent").indexOf( FIREFOX_USER_AGENT ) > -1;
	}
}
