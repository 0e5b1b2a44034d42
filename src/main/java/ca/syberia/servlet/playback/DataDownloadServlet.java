/*
 * Serves a data download for a request while letting only one download run at a time across all
 * requests to this servlet. A PlaybackBean is first built from the request. Then, under a
 * class-wide lock, the shared static ProgressMonitor is checked: a monitor below 100% means
 * another download is running, and the request is refused with 503. Otherwise a fresh monitor is
 * stored in the static field and as the servlet context attribute "downloadProgress", and the bean
 * streams the file while updating it. The finally block marks the monitor 100% and removes it so
 * the next request can proceed.
 */
package ca.syberia.servlet.playback;

import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.security.InvalidParameterException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entry point for data download requests.
 */
public class DataDownloadServlet extends HttpServlet {
/**
 * Monitor of the download currently running, shared by every request; null or 100% done means none
 * is running. It is read and replaced under the DataDownloadServlet.class lock in doGet.
 */
private static ProgressMonitor m_monitor = null;

protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
	// Whole seconds, so the throughput in sendTheData is measured at one-second resolution.
	long startTime = System.currentTimeMillis() / 1000;
	Log.report( this, 5, 1, "Downloading data to client..." );
	PlaybackBean playback = null;
	try {
		Log.debug( this, 6, "Creating Playback bean" );
		playback = new PlaybackBean( request );
		Log.debug( this, 13, "Playback bean created successfully" );
	} catch ( InvalidParameterException ipex ) {
		try {
			// Parameter errors go back as plain text and no download starts; no monitor has been
			// claimed yet, so nothing needs clearing.
			response.getWriter().println( ipex.getMessage() );
		} catch ( IOException e ) {
			Log.error( this, 7, "Problem writing error", e );
		}
		return;
	}
	catch ( Exception ex ) {
		try {
			// Any other failure while building the bean gets a generic message instead of the
			// exception text.
			response.getWriter().println( "A critical error was encountered." );
		} catch ( IOException e ) {
			Log.error( this, 8, "Problem writing error", e );
		}
		return;
	}


	ServletContext context = getServletContext();
	ProgressMonitor monitor;
	// Checking and claiming happen under one class lock, so two requests cannot both see no active
	// download and start together.
	synchronized ( DataDownloadServlet.class ) {
	if ( m_monitor != null ) {
		if ( m_monitor.getPercentDone() < 100 ) {
			Log.debug( this, 15, "Download in progress " + m_monitor.getPercentDone() + "% done" );
			response.sendError( HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					"Data Download in Progress: " + m_monitor.getPercentDone() + "% done.  Try Again Later." );
			return;
		} else {
			// A monitor left at 100% belongs to a finished download and is discarded before a new
			// one is claimed.
			clearMonitor();
			clearSessionMonitor( context );
		}
	}
	clearSessionMonitor( context );
	monitor = new ProgressMonitor( "DataDownload" );
	monitor.setPercentDone( 1 );  // any amount indicates a download is in progress
	setMonitor( context, monitor );
	}
	try {
		sendTheData( monitor, response, startTime, playback );
	} finally {
		// Set to 100 even if sending throws, so a failed download does not block later requests.
		monitor.setPercentDone( 100 );
		synchronized ( DataDownloadServlet.class ) {
			// Only the request that owns the current monitor clears it, so a monitor claimed by a
			// newer download after this one reached 100% is left in place.
			if ( m_monitor == monitor ) {
				clearMonitor();
				clearSessionMonitor( context );
			}
		}
	}
}

private synchronized void setMonitor( ServletContext context, ProgressMonitor monitor ) {
	context.setAttribute( "downloadProgress", monitor );
	m_monitor = monitor;
}

private synchronized void clearMonitor() {
	m_monitor = null;
}

private synchronized void clearSessionMonitor( ServletContext context ) {
	context.removeAttribute( "downloadProgress" );
}

/**
 * Interprets the count returned by PlaybackBean.sendFile: zero means no data matched, a negative
 * count means the file content could not be created, and a positive count is logged with its rate.
 */
private void sendTheData( ProgressMonitor monitor, HttpServletResponse response, long startTime, PlaybackBean playback ) {
	long bytesSent = playback.sendFile( monitor, response );
	if ( bytesSent == 0 ) {
		try {
			// An error can be sent only before the response is committed; after that sendError
			// would throw IllegalStateException, so the case is only logged.
			if ( !response.isCommitted() ) {
				try {
					if ( response.getWriter() != null )
						response.getWriter().println( "No Data Available for selection." );
					response.sendError( HttpServletResponse.SC_NO_CONTENT, "No Data Available for Selection" );
				} catch ( IllegalStateException isex ) {
					Log.warning( this, 14, "Could not tell user about error!" );
				}
			} else {
				Log.warning( this, 9, "Could not tell user about error: No Data Available for selection" );
			}
		} catch ( IOException e ) {
			Log.error( this, 10, "Problem writing response", e );
		}
	} else if ( bytesSent < 0 ) {
		try {
			if ( response.getWriter() != null )
				response.getWriter().println( "Error creating file content." );
			response.sendError( HttpServletResponse.SC_BAD_REQUEST, "No Data Available for Selection" );
		} catch ( IOException e ) {
			Log.error( this, 11, "Problem writing response", e );
		}
	} else {
		long runDurn = System.currentTimeMillis() / 1000 - startTime;
		// A download finishing within the same second would divide by zero; for example, 5000
		// bytes in 0 s is reported as 5000 bytes/sec.
		if ( runDurn == 0 ) runDurn = 1;
		Log.report( this, 12, 1, "Download complete: " + bytesSent + " bytes in " + runDurn + " seconds" +
				" (" + ( bytesSent / runDurn ) + "bytes/sec)"
		);
	}
}

protected void doPost( HttpServletRequest request, HttpServletResponse response )
		throws IOException {
	doGet( request, response );
}
}
