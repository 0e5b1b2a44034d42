/*
 * Shuts down the Quartz project scheduler singleton when the servlet context is destroyed and logs
 * a SchedulingException as a warning instead of propagating it. Context start does nothing.
 */
package ca.syberia.apollo.server;

import ca.syberia.annotations.Listener;
import ca.syberia.apollo.server.scheduling.QuartzProjectScheduler;
import ca.syberia.apollo.server.scheduling.SchedulingException;
import ca.syberia.util.Log;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@Listener
public class ApolloProjectServletContextListener implements ServletContextListener {
	
	/**
	 * Stops Apollo Project Related Services
	 */
	public void contextDestroyed( ServletContextEvent servletContextEvent ) {
		try {
			QuartzProjectScheduler.getInstance().shutdown();
		} catch ( SchedulingException exception ) {
			Log.warning( this , 1 , exception.getMessage() , exception );
		}
	}


	public void contextInitialized( ServletContextEvent arg0 ) {

	}

}
