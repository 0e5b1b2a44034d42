package ca.syberia.web;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.WebUserRealm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.UserRealm;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FormAuthenticator;
import org.mortbay.jetty.servlet.ServletHttpContext;
import org.mortbay.jetty.servlet.WebApplicationHandler;

/**
 * Starts and stops Jetty servers and switches form authentication on the root context. Subclasses
 * register their own servlets by overriding addServlets(ServletHttpContext).
 */
public class JettyServletApp implements ServletApp {

	/**
	 * Relative to the working directory. Change it through setResourceBase before calling
	 * startServer.
	 */
	private static final String DEFAULT_RESOURCE_BASE = "./web";

	private static final String LOG_APP_NAME = "ServletApp";

	private static final String BASE_CONTEXT = "/";

	private String m_resourceBase = DEFAULT_RESOURCE_BASE;

	/**
	 * Add web services here.
	 * 
	 * @param context
	 * @exception Exception
	 */
	protected void addServlets( ServletHttpContext context ) throws Exception {
	}

	public void startServer( int port, String contextName, WebUserRealm realm ) {
		startServer(port, contextName, realm, new EmptyFilterFactory());
	}
	
	public void startServer( int port, String contextName, WebUserRealm realm, 
            FilterFactory filterFactory ) {
	    startServer(port, contextName, realm, new WebResourceDescription[0], filterFactory);
	}
	
	/**
	 * Starts a HTTP server based on Jetty. (http://jetty.mortbay.org)
	 * 
	 * @param port The TCP/IP port number to listen on.
	 * @param contextName The path to be server. For example: /web
	 * @param theRealm The security realm, established by the application which determines security policy. See <code>SecurityService</code> for more information.
	 * @param servlets The collection of servlets to serve up.
	 * @param filterFactory Provides filter mapping.
	 */
	public void startServer( int port, String contextName, WebUserRealm theRealm, WebResourceDescription[] servlets, FilterFactory filterFactory ) {
		if (Log.isInfo())
		    Log.info(LOG_APP_NAME, 0, "ServletApp Port: " + port + ", context: " + contextName);
		// Filters are fetched before the try block, so an exception from the factory reaches the
		// caller instead of being logged.
		WebResourceDescription[] filters = filterFactory.getFilters();
		
		SocketListener listener = new SocketListener();
		listener.setPort(port);		
		// At most 20 request threads, and idle connections close after 10 seconds.
		listener.setMaxThreads(20);
		listener.setMaxIdleTimeMs(10000);
		// Allocate the web server
		Server server = new Server();
		server.addListener(listener);
		// The realm must also be a Jetty UserRealm. This cast sits outside the try block, so a
		// mismatch throws ClassCastException to the caller.
		server.addRealm((UserRealm) theRealm);
		FormAuthenticator authenticator = new FormAuthenticator();
		authenticator.setLoginPage("/pages/util/login.jsp");
		try {
	        
			ServletHttpContext context = (ServletHttpContext) server.getContext(contextName);
			// setup the handler for servlets.  
			WebApplicationHandler webApplicationHandler = new WebApplicationHandler();
			context.addHandler(webApplicationHandler);
			Log.debug(LOG_APP_NAME, 1, "ServletApp starting");
			// add the pre-defined webServices.
			addServlets(context);
			// add the servlets
			addServlets(servlets, context);
			// This servlet will serve up static pages and images
			addDefaultServlet(context);
			
			// map in the filters
			addFilters(webApplicationHandler, filters);
			
			// Set the application web pages
			context.setResourceBase(getResourceBase());
			// Starting the context first initialises the servlets that load on start-up, one of
			// which may install the service locator that the security set-up reads.
			context.start();
			SecurityService securityService = getSecurityService();
							
			// Constraints and the authenticator are installed only if security is in effect at
			// start-up. turnOnAuthentication can add the constraints later.
			if (securityService.isSecurityInEffect()) {
				// add in the security constraint.
				addSecurityConstraints(context);
				// Add the authenticator
				// %20 is the URL-encoded space, so the initial page receives the message "Login Failed".
				authenticator.setErrorPage(getInitialPage() + "?message=Login%20Failed");
				context.setAuthenticator(authenticator);
				// Set the realm name
				context.setRealmName("nmx");
			}
			// Start the http server
			server.start();
		} catch (Exception e) {
		    // Start-up failures are logged and passed on, so the caller does not go on as if the
		    // server were running.
		    if (Log.isError()) 
		        Log.error(LOG_APP_NAME, 0, "ServletApp server error: " + e);
		    throw new IllegalStateException("ServletApp server error: " + e, e);
		}
	}

	private SecurityService getSecurityService() {
			return ((SecurityLocator) GlobalServiceLocator.getServiceLocator()).getSecurityService();
	}
	
	private String getResourceBase() {
		return m_resourceBase;
	}

	public void setResourceBase(String base) {
	     m_resourceBase = base;
	}
	
	/**
	 * Servers up pages, images and flow scripts.
	 * 
	 * @param context
	 * @exception ClassNotFoundException
	 * @exception InstantiationException
	 * @exception IllegalAccessException
	 */
	private void addDefaultServlet( ServletHttpContext context ) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Mapped at "/" and added after the explicit servlets, so it handles only paths no other
		// servlet maps, serving files from the resource base.
		WebResourceDescription defaultServlet = new WebResourceDescription("Default", BASE_CONTEXT, "org.mortbay.jetty.servlet.Default");
		addServlet(context, defaultServlet);
	}

	private void addServlets( WebResourceDescription[] servlets, ServletHttpContext context ) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		for (int i = 0; i < servlets.length; i++) {
			WebResourceDescription nextServlet = servlets[i];
			if (Log.isDebug())
			    Log.debug(LOG_APP_NAME, 1, "Adding servlet " + nextServlet.getName());
			addServlet(context, nextServlet);
		}
	}
	
	private void addServlet( ServletHttpContext context, WebResourceDescription theServlet ) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		context.addServlet(theServlet.getName(), theServlet.getContext(), theServlet.getResourceClass());		
	}

	private String getInitialPage() {
		WebUtilLocator initialPageLocator = (WebUtilLocator) GlobalServiceLocator.getServiceLocator();
		return initialPageLocator.getInitialPage();
	}
	
	public void stopServer( String contextName ) throws InterruptedException {
		// Iterates over a copy, so the shared server list can change during stop without
		// disturbing the loop.
		Collection servers = new ArrayList(HttpServer.getHttpServers());
		Iterator it = servers.iterator();
		while (it.hasNext()) {
			Server server = (Server) it.next();
			HttpContext[] contexts = server.getContexts();
			for (int i = 0; i < contexts.length; i++) {
				if ( contexts[i].getContextPath().equals(contextName)) {
					// The break leaves only the context loop. Each server with a matching context
					// is stopped once, and every such server is stopped.
					server.stop(true);
					server.setAnonymous(true);
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param contextName
	 * @return the Server with the contextName
	 * @throws Exception if no server has the contextName
	 */
	public HttpServer getServer( String contextName ) throws Exception {
		Collection servers = HttpServer.getHttpServers();
		// Null or empty means the root context. Matching is by exact context path.
		if (contextName == null || contextName.length() == 0)
			contextName = BASE_CONTEXT;
		Iterator it = servers.iterator();
		while (it.hasNext()) {
			HttpServer server = (HttpServer) it.next();
			HttpContext[] contexts = server.getContexts();
			for (int i = 0; i < contexts.length; i++) {
				if ( contexts[i].getContextPath().equals(contextName)) {
					return server;
				}
			}
		}
		throw new Exception("HttpServer not found.");
	}
	
	/**
	 * Adds constraints only. The authenticator and realm name come from startServer, and a server
	 * with the root context must already exist.
	 */
	public void turnOnAuthentication() throws Exception {
		HttpServer server = getServer(BASE_CONTEXT);
		addSecurityConstraints((ServletHttpContext) server.getContext(BASE_CONTEXT));
	}
	
	/**
	 * Removes every constraint on the root context, not just those added by
	 * addSecurityConstraints.
	 */
	public void turnOffAuthentication() throws Exception {
		HttpServer server = getServer(BASE_CONTEXT);
		ServletHttpContext context = (ServletHttpContext) server.getContext(BASE_CONTEXT);
		context.clearSecurityConstraints();
	}

	
	private static void addFilters(WebApplicationHandler webAppHandler, WebResourceDescription[] filters) {
		for (int i = 0; i < filters.length; i++) {
			WebResourceDescription nextDescription = filters[i];
			webAppHandler.defineFilter(nextDescription.getName(), nextDescription.getResourceClass());
			webAppHandler.addFilterPathMapping(nextDescription.getContext(), nextDescription.getName(), 15);
		}
	}

	/**
	 * Each secured page and the login resource share one constraint. A null page list or a null
	 * login resource is skipped.
	 */
	private void addSecurityConstraints( ServletHttpContext context ) {
		SecurityConstraint constraint = getSecurityContraint();
		String[] securedPages = getSecurityService().getSecuredPages();
		if (securedPages != null) {
			for (int i = 0; i < securedPages.length; i++) {
				context.addSecurityConstraint(securedPages[i], constraint);
			}
		}
		String loginResource = getSecurityService().getLoginResource();
		if (loginResource != null) {
			context.addSecurityConstraint(loginResource, constraint);
		}
	}
	private SecurityConstraint getSecurityContraint() {
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.setAuthenticate(true);
		// "*" accepts any role, so any authenticated user passes.
		constraint.addRole("*");
		return constraint;
	}

}
