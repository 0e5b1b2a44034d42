/*
 * Diverts requests while the store exists and is reindexing, and otherwise passes them unchanged
 * down the filter chain. Diverted requests go to the restriction service's reindexing error
 * resource when the locator supplies an ApolloMenuFactory, or else to a fixed taurus page or the
 * locator's initial page. Requests matched by BrowserUtilities.isTaurusBrowser are handled
 * differently in both cases.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.MenuFactory;
import ca.syberia.web.WebUtilLocator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SplashFilter implements Filter {

	
    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain filterChain) throws IOException,
    ServletException {
    	
    	// The casts assume an HTTP container; any other request or response type throws
    	// ClassCastException here, before the reindexing check.
    	final HttpServletResponse response = (HttpServletResponse) servletResponse;
    	final HttpServletRequest request = (HttpServletRequest) servletRequest;
    	
    	final boolean isReindexing = isReindexing();
    	if (!isReindexing) {
    		// Only this branch calls the rest of the chain; every reindexing branch completes the
    		// response itself, so later filters and the target never run.
    		filterChain.doFilter(servletRequest, servletResponse);
    		
    	} else {
    		ApolloMenuFactory factory = getApolloMenuFactory();
    		boolean isKonqueror = BrowserUtilities.isTaurusBrowser(request);
    		if (factory != null){
    			final ApolloRestrictionService service = factory.getAccessRestrictedService();
    			// Instead of an HTTP redirect, this sends a page whose onLoad passes the error
    			// resource to a gotoPage function in the top window.
    			if (isKonqueror){
    				response.setContentType("text/html");
	    	    	final String redirects = "<html><body onLoad='top.gotoPage(\"" + 
	    	    	service.getReindexingErrorResource() + "\")'></body></html>";
	    	    	final PrintWriter stream = response.getWriter();
	    	    	stream.println(redirects);
	    	    	stream.close();
    			}
    			else {
    				response.sendRedirect(service.getReindexingErrorResource());
    			}    			
    		}
    		else {
    			// Without a factory there is no restriction service to ask, so fixed targets are
    			// used instead.
    			if (isKonqueror) {
    				response.sendRedirect("/pages/taurus/taurus.page");
    			}
    			else {
    				response.sendRedirect(getServiceLocator().getInitialPage());
    			}    			
    		}
    	} 
    }

    public void destroy() {
    }
    
    private ApolloServiceLocator getServiceLocator() {
    	return ApolloServiceLocator.getServiceLocator();
    }

    /**
     * The menu factory of the locator's web utilities, or null when it has no Apollo one.
     */
    private ApolloMenuFactory getApolloMenuFactory() {
    	final ApolloServiceLocator locator = getServiceLocator();
    	final MenuFactory factory = (locator instanceof WebUtilLocator) ? ((WebUtilLocator) locator).getMenuFactory() : null;
    	return (factory instanceof ApolloMenuFactory) ? (ApolloMenuFactory) factory : null;
    }
    
    private boolean isReindexing() {
    	// The && short-circuits, so StoreReindexing.is() is never called when no store exists.
    	return StoreExists.is() && StoreReindexing.is();    		
    }
    
    

}
