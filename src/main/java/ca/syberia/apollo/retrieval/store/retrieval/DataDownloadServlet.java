/*
 * Serves a data download to the client. It reuses the session's RetrievalBean or builds one from
 * the request parameters. A ProgressMonitor kept in the servlet context under "downloadProgress"
 * allows only one running download across every session, and the file is streamed through
 * RetrievalBean.sendFile. Empty or failed results are reported to the client. The monitor
 * check-and-replace runs under a class lock. The monitor is marked done in a finally block, so a
 * failed send does not block later downloads. POST requests take the same path.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidParameterException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DataDownloadServlet extends HttpServlet {

	/**
	 * Get requests are treated the same as post requests
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws IOException {
		// Marked before bean setup, so the logged rate covers setup time as well as sending.
		long startMark = MonotonicTime.mark();
		Log.verbose(this, 5, "Downloading data to client...");
		HttpSession session = request.getSession(true);
		
		// A bean built here from this request is not stored back into the session by this method.
		RetrievalBean retrievalBean = (RetrievalBean) session.getAttribute("retrievalBean");
		if (retrievalBean == null) {
			try {
				Log.debug(this, 6, "Creating Retrieval bean");
				retrievalBean = new RetrievalBean();
				retrievalBean.processQuery(request);
				Log.debug(this, 13, "Retrieval bean created successfully");
			} catch (InvalidParameterException invalidParamEx) {
				try {
					response.getWriter().println(invalidParamEx.getMessage());
				} catch(IOException e) {
					Log.error(this, 7, "Problem writing error", e);
				}
				return;
			} catch (Exception e) {
				try {
					response.getWriter().println("A critical error was encountered.");
					e.printStackTrace(response.getWriter());
				} catch(IOException ex) {
					Log.error(this, 8, "Problem writing error", ex);
				}
				return;
			}
			
		} else {
			retrievalBean.setScnlTable();
		}

		ProgressMonitor monitor;
		// Locking on the class makes the check and replacement of the shared monitor one step, so
		// two requests cannot both find no active download and both start.
		synchronized (DataDownloadServlet.class) {
		monitor = getDownloadMonitor(session);
		// The monitor lives in the servlet context, so a download from any session that is not
		// done makes this request get a 503 with its percentage.
		if (monitor != null && !monitor.isDone()) {
			Log.debug(this, 15, "Download in progress " + monitor.getPercentDone() + "% done");
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, 
				"Data Download in Progress: " + monitor.getPercentDone() + "% done.  Try Again Later.");
			return;
		} else {
			clearDownloadMonitor(session);
		}
		monitor = new ProgressMonitor("DataDownload");
		// The new monitor is published already showing 1% done.
		monitor.setPercentDone(this, 1);
		setDownloadMonitor(session, monitor);
		}
		
		try {

			sendTheData(monitor, response, startMark, retrievalBean);

		} finally {
			// Runs even if sending throws; otherwise the monitor would stay unfinished and every
			// later request would get a 503.
			monitor.setDone(this);
		}
	}

	private static void setDownloadMonitor(HttpSession session, ProgressMonitor monitor) {
		session.getServletContext().setAttribute("downloadProgress", monitor);
	}
	
	/**
	 * Returns true when nothing blocks a new download: no monitor, or a finished one, which is
	 * removed; false while one is running.
	 */
	public static boolean clearDownloadMonitorIfDone(HttpSession session) {
		ProgressMonitor downloadMonitor = getDownloadMonitor(session);
		if (downloadMonitor == null) { 
			return true;
		}
		if (downloadMonitor.isDone()) {
			clearDownloadMonitor(session);
			return true;
		}
		return false;
	}
	
	private static void clearDownloadMonitor(HttpSession session) {
		session.getServletContext().removeAttribute("downloadProgress");
		
	}

    /**
     * Returns null when no download has been recorded in the context.
     */
    public static ProgressMonitor getDownloadMonitor(HttpSession session) {
		return (ProgressMonitor)session.getServletContext().getAttribute("downloadProgress");
	}

	/**
	 * sendFile's result picks the branch: zero means no data, negative means an error, positive is
	 * the byte count sent.
	 */
	private void sendTheData(ProgressMonitor monitor, HttpServletResponse response, long startMark, RetrievalBean retrievalBean) {
		long bytesSent = retrievalBean.sendFile(monitor, response);

		if (bytesSent == 0) {
			try {
				// Text and a status can only be sent before the response is committed; after that
				// the problem is only logged.
				if (!response.isCommitted()) {
					try {
						if (response.getWriter() != null) {
							response.getWriter().println("No Data Available for selection.");
						}
						response.sendError(HttpServletResponse.SC_NO_CONTENT, "No Data Available for Selection");
					} catch (IllegalStateException e) {
						Log.warning(this, 14, "Could not tell user about error!");
					}
				} else {
					Log.warning(this, 9, "Could not tell user about error: No Data Available for selection");
				}
			} catch (IOException e) {
				Log.error(this, 10, "Problem writing response", e);
			}
		} else if (bytesSent < 0) {
			try {
				PrintWriter writer = null;
				try {
					// getWriter throws IllegalStateException if the output stream was already
					// taken, so the stream is wrapped in a PrintWriter instead.
					writer = response.getWriter();
				} catch (IllegalStateException e) {
					writer = new PrintWriter(response.getOutputStream());
				}
				if (writer != null) {
					writer.println("Error creating file content.");
				}
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No Data Available for Selection");
			} catch (IOException e) {
				Log.error(this, 11, "Problem writing response", e);
			}
		} else {
			if (Log.isVerbose()) {
				long duration = Time.millisToSeconds(MonotonicTime.elapsedMillis(startMark));
				// A seconds value of 0 is raised to 1 to avoid dividing by zero, e.g. 5000 bytes
				// at 0 seconds logs 5000B/sec.
				if (duration == 0) {
					duration = 1;
				}
				Log.verbose(this, 12, "Download complete: " + bytesSent +
					" bytes in " + duration + " seconds (" + (bytesSent/duration) + "B/sec)");
			}
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
