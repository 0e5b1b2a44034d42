/*
 * A servlet filter that guards requests. When the security service says security is off, each
 * request passes straight down the chain. Otherwise the request is handed to the realm held by the
 * global service locator. If the realm returns a principal, the request continues down the chain;
 * if not, the client gets a 401.
 */
package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
        return;
    }
    
	private boolean isAuthenticationRequired()
	{
		// Nothing is cached in the filter: the security service is asked again on every request.
		return ((SecurityLocator)GlobalServiceLocator.getServiceLocator()).getSecurityService().isSecurityInEffect();
	}
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, ServletException {

    	if (!isAuthenticationRequired())
        {
    		continueChain(request, response, chain);
        }
    	else
    	{
        	SecurityLocator sl = (SecurityLocator)GlobalServiceLocator.getServiceLocator();
        	WebUserRealm webUserRealm = sl.getRealm();
    		HttpServletRequest httpRequest = (HttpServletRequest)request;
    		// A null principal is the only signal of failed authentication.
    		Principal user = webUserRealm.singleKeyAuthenticate(httpRequest);
			if (user != null) {
				// the user is authenticated.
	    		continueChain(httpRequest, response, chain);
			}
			else {
				// the user is not authenticated 
				HttpServletResponse httpResponse = ((HttpServletResponse) response);
				final int errorCode = HttpServletResponse.SC_UNAUTHORIZED; //401
				// The chain is not continued here, so later filters and the target never see the
				// request.
				httpResponse.sendError(errorCode);
			}
        }
    }
	private void continueChain(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
    	final FilterChain localChain = chain;
		localChain.doFilter(request, response);
	}    

    public void destroy() {
        return;
    }
    
        
}
