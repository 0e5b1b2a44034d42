/*
 * Turns HTTP requests into system actions. The words keypress, shutdown and restart in the URL
 * start the UI, a forced shutdown or a restart, each on a new thread. The words buffered and
 * communications in the query string set the running mode and notify observers. The tests run in
 * order on lower-cased text, and only the first match acts. Observers register through
 * addRunningModeChangeObserver, which lazily creates the shared observable that
 * notifyRunningModeObservers feeds; until one registers, mode changes notify no one. GET is
 * handled as POST.
 */
package ca.syberia.servlet;

import ca.syberia.apollo.MissionControl;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.Log;

import java.util.Observable;
import java.util.Observer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet allows for reporting of status changes.  Currently it reacts to key presses,
 * power down and restart requests and running mode changes.
 */
public class StatusServlet extends HttpServlet {

	/**
	 * Shared by all instances, and null until the first observer is added.
	 */
	private static Observable m_runningModeObservable;

    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) {
        
        // all URLs are normalized to lower case from here on...
        String params = req.getQueryString();
        // The query string is null when the URL has none, so the mode checks below test for null
        // before searching it.
        if (params != null)
            params = params.toLowerCase();
         
        String url = req.getRequestURL().toString().toLowerCase();
    	// These checks search the whole lower-cased URL, so the words match anywhere in it, host
    	// name included.
    	if (url.indexOf("keypress")>0) {
            // sending 200 OK without content as the reply
            resp.setStatus(200);
            resp.setContentLength(0);

            // Status and length are set before the thread starts, and the UI work runs apart from
            // the request, so the caller gets its empty 200 without waiting for the UI to come up.
            Thread thread = new Thread("StartUI"){
                public void run() {

                    if (Log.isVerbose()) 
                        Log.verbose(this, 1, "Starting UI");
                         
                    MissionControl.instance().startUI();
                }
            };
            thread.start();

    	} else if (url.indexOf("shutdown")>0) {
            resp.setStatus( HttpServletResponse.SC_OK );
            resp.setContentLength( 0 );

            Thread thread = new Thread("PowerDown"){
                public void run() {

                    if (Log.isInfo())
                        Log.info(this, 2, "Power down requested from ARM." );
                         
                    MissionControl.instance().forceShutdown();
                }
            };
            thread.start();
        } else if (url.indexOf("restart")>0) {
            resp.setStatus( HttpServletResponse.SC_OK );
            resp.setContentLength( 0 );

            Thread thread = new Thread("Restart") {
                public void run() {

                    if (Log.isInfo())
                        Log.info(this, 5, "Restart requested from ARM." );
                         
                    MissionControl.instance().restart();
                }
            };
            thread.start();
        } else if (params!=null && params.indexOf("buffered")>-1) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength( 0 );

            // Mode changes run on the request thread, and Observable notifies observers
            // synchronously, so every observer has been called before the response completes.
            MissionControl.instance().setRunningMode( PredefinedTokens.NMX_STATUS_RUNNING_MODE_BUFFERED );
            if (Log.isInfo())
                Log.info( this, 3, "Running mode set to buffered." );

            notifyRunningModeObservers( PredefinedTokens.NMX_STATUS_RUNNING_MODE_BUFFERED );
        } else if ( params!=null && params.indexOf( "communications" )>-1) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(0);

            MissionControl.instance().setRunningMode( PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION );
            if (Log.isInfo())
                Log.info( this, 3, "Running mode set to communications." );

            notifyRunningModeObservers( PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION );
        }
    }

    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) {
        doPost(req, resp);
    }

	/**
	 * Just notify internal observers of change to running mode.
	 */
	private void notifyRunningModeObservers( Token mode ){
		// An exception from an observer is logged and swallowed so the request itself still
		// succeeds; observers later in the notification order may then not be told.
		try {
			if ( m_runningModeObservable != null ) {
				m_runningModeObservable.notifyObservers( mode );
			}
		} catch ( Exception e ) {
			Log.error( this, 192, "Could not notify all observers of running mode change" );
		}
	}

	/**
	 * Adds an Observer who will be notified if this class detects a running mode change.
	 * @param o Observer.
	 */
	public static synchronized void addRunningModeChangeObserver( Observer o ) {
		// Synchronized so that two concurrent first registrations cannot create two separate
		// observables and lose an observer.
		if ( m_runningModeObservable == null ) {
			m_runningModeObservable = new StatusObservable();
		}
		m_runningModeObservable.addObserver( o );
	}

	/**
	 * java.util.Observable only notifies after setChanged and clears the flag afterwards, so each
	 * override sets it first to make every call reach the observers.
	 */
	private static class StatusObservable extends Observable {
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}

		public void notifyObservers(Object arg) {
			setChanged();
			super.notifyObservers( arg );
		}
	}
}
