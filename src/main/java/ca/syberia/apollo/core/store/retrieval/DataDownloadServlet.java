/*
 * Serves one data download at a time. Each request first builds a RetrievalBean from the request;
 * if that fails, the error is written as plain text and the request ends. A static progress
 * monitor, also published as the "downloadProgress" servlet-context attribute, marks a download in
 * progress. While that monitor is below 100 percent, other requests get a 503 with the current
 * percentage. After sending, the monitor is set to 100 and cleared, but only if it is still the
 * one this request installed.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.security.InvalidParameterException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataDownloadServlet extends HttpServlet {

	/**
	 * Shared by all requests; null, or a value at 100 percent, means a new download may start.
	 */
	private static ProgressMonitor m_monitor = null;
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Whole seconds, so the reported duration and rate are coarse.
		long startTime = System.currentTimeMillis() / 1000; // seconds 

		Log.report(this, 5, 1, "Downloading data to client...");

		RetrievalBean retrievalBean = null;

		try {
			Log.debug(this, 6, "Creating Retrieval bean");
			retrievalBean = new RetrievalBean(request);
			Log.debug(this, 13, "Retrieval bean created successfully");
		} catch (InvalidParameterException invalidParamEx) {
			try {
				response.getWriter().println(invalidParamEx.getMessage());
			} catch (IOException e1) {
				Log.error(this, 7, "Problem writing error", e1);
			}
			return;
		} catch (Exception e) {
			try {
				response.getWriter().println("A critical error was encountered.");
			} catch (IOException e1) {
				Log.error(this, 8, "Problem writing error", e1);
			}
			return;
		}
		
		ServletContext context = getServletContext();
		ProgressMonitor monitor;
		// Checking and installing the monitor under the class lock stops two requests from both
		// finding no active download and starting together.
		synchronized(DataDownloadServlet.class) {
		if(m_monitor != null) {
			if(m_monitor.getPercentDone() < 100) {
				Log.debug(this, 15, "Download in progress " + m_monitor.getPercentDone() + "% done");
				response.sendError(503, "Data Download in Progress: " + m_monitor.getPercentDone()+ "% done.  Try Again Later.");
				return;
			}
			
			// A monitor at 100 percent is a finished download not yet cleared, so it is removed
			// before the new one is installed.
			clearMonitor();
			clearSessionMonitor(context);
		}
		clearSessionMonitor(context);
		
		monitor = new ProgressMonitor("DataDownload");
		monitor.setPercentDone(1);
		setMonitor(context, monitor);
		}
 
		try {
			sendTheData(monitor, response, startTime, retrievalBean);
		} finally {
			// Runs even when sending throws, so a failed download does not leave later requests
			// refused with a 503.
			monitor.setPercentDone(100);
			synchronized(DataDownloadServlet.class) {
				// The identity check stops this request from clearing a monitor installed by a
				// later request.
				if(m_monitor == monitor) {
					clearMonitor();
					clearSessionMonitor(context);
				}
			}
		}
		
	}

	private synchronized void setMonitor(ServletContext context, ProgressMonitor monitor) {
		context.setAttribute("downloadProgress", monitor);
		m_monitor = monitor;
	}
	private synchronized void clearMonitor() {
		m_monitor = null;
	}

	private synchronized void clearSessionMonitor(ServletContext context) {
		context.removeAttribute("downloadProgress");
	}
	
	
	/**
	 * Reads the bean's byte count. Zero means no data, answered with a message and status 204 if
	 * the response is not yet committed. A negative count means the content could not be built,
	 * answered with status 400. A positive count is logged with its throughput.
	 */
	private void sendTheData(ProgressMonitor monitor, HttpServletResponse response,
			long startTime, RetrievalBean retrievalBean) {
		long bytesSent = retrievalBean.sendFile(monitor, response);

		if (bytesSent == 0) {
			try {
				if (!response.isCommitted()) {
					try {
						if (response.getWriter() != null) {
							response.getWriter().println(
									"No Data Available for selection.");
						}
						response.sendError(204,
								"No Data Available for Selection");
					} catch (IllegalStateException e) {
						Log.warning(this, 14, "Could not tell user about error!");
					
					}
				} else {
					Log.warning(this, 9, "Could not tell user about error: No Data Available for selection");
				}
			} catch (IOException e1) {
				Log.error(this, 10, "Problem writing response", e1);
			}
		} else if(bytesSent < 0) {
			try {
				if (response.getWriter() != null) {
					response.getWriter().println(
							"Error creating file content.");
				}
				response.sendError(400,
						"No Data Available for Selection");
			} catch (IOException e1) {
				Log.error(this, 11, "Problem writing response", e1);
			}
			
		} else {
			long runDurn = (System.currentTimeMillis()/1000) - startTime;
			// Avoids dividing by zero for downloads under a second, e.g. 5000 bytes in 0 s is
			// reported as 5000 bytes/sec.
			if (runDurn == 0) {
				runDurn = 1;
			}
			Log.report(this, 12, 1, "Download complete: " + bytesSent
					+ " bytes in " + runDurn + " seconds ("
					+ (bytesSent / runDurn) + "bytes/sec)");
		}
	}

	/**
	 * POST requests are handled exactly as GET.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		doGet(request, response);
	}

}
