/*
 * Streams retrieved data, or a whole store, back to an HTTP client. sendData is the synchronized
 * entry point. A store request whose object is a Store goes to sendStore, which checks a licence
 * feature, keeps the UI session alive with a daemon timer and writes either one headered volume
 * file or a multipart stream. Other requests check that the store is ready, pick a streamer from
 * the settings' data format, set the response headers and let the store push time-ranged data
 * through that streamer. Each path returns the bytes sent, with 0 for most failures.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.io.VolumeHeader;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.UITimeoutTimer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class RetrievalManager {

	
	/**
	 * Period in milliseconds between UI keep-alive touches while a store download runs.
	 */
	private static final long UI_KEEP_ALIVE_TIME = 10 * 1000; // 10 seconds
	
	/**
	 * 1000 * 1024 * 1024 = 1,048,576,000 bytes, which still fits in an int; stores of this size or
	 * larger are sent as multipart instead of one file.
	 */
	private static final int MAXIMUM_STORE_FILE_SIZE = 1000 * 1024 * 1024; // approx. 1 GB limit
	
	public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
	private static final String CONTENT_TYPE_STORE_DATA_TO_SEISAN = "application/storeDataToSeisan";
	private static final String CONTENT_TYPE_STORE_DATA_TO_SORTED_MINISEED = "application/storeDataToSortedMiniSEED";
	private static final String CONTENT_TYPE_STORE_DATA_TO_SEGY = "application/storeDataToSegy";
	private static final String CONTENT_TYPE_TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.toString();
	
	private static final String HEADER_CONTENT_DISPOSITION = "content-disposition";

	
	/**
	 * Static synchronized, so at most one retrieval or store download runs at a time across the
	 * class, and concurrent requests wait on the class lock. The store branch is taken before the
	 * output stream or store readiness is checked.
	 */
	public static synchronized long sendData(ProgressMonitor monitor, RetrievalSettings settings, RetrievalStore store, HttpServletResponse resp) {

		if (settings.isStore() && (store instanceof Store)) {
			return sendStore(monitor, (Store)store, resp, settings);
		}

		OutputStream stream = null;
		try {
			stream = resp.getOutputStream();
			if (stream == null) {
				Log.error("RetrievalManager", 2, "Output stream for HTTP Response is null.");
				return 0;
			}
		} catch(IOException e) {
			Log.error("RetrievalManager", 3, "Creating output stream", e);
			return 0;
		}

		
		// A busy store gets a 500 response and 0 bytes instead of a partial download.
		if (!store.isReady()) {
			try {
				Log.debug("RetrievalManager", 8, "Store is Busy!");
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Store is Busy");
			} catch (IOException ex){
				Log.error("RetrivalManager", 23, "Cannot send error", ex);
			}
			return 0;
			
		}

		return sendData(monitor, settings, store, resp, stream);
	}
	
	
	/**
	 * The store drives the streamer: it calls back into the streamer for the requested time range,
	 * and the streamer writes to the response stream. Returns -1 on a NullPointerException, 0 on
	 * any other failure, otherwise the streamer's own byte count.
	 */
	private static long sendData(ProgressMonitor monitor, RetrievalSettings settings, RetrievalStore store, HttpServletResponse resp, OutputStream stream) {
		
		short handlerId = settings.getDataFormat();
		RetrievalStreamer streamer = getRetrievalStreamer(handlerId);

		if(streamer == null) {
			if (Log.isError()) {
				Log.error("RetrievalManager", 4, "Invalid Streamer type: " + handlerId);
			}
			return sendError(resp, "Unknown Data Type: " + handlerId);
		}

		try {
			// setRetrievalSettings throws when no channels are selected or a channel has no band
			// id, and that message goes straight to the client as the body.
			streamer.setRetrievalSettings(settings);
		} catch (RetrievalException re) {
			return sendError(resp, re.getMessage());
		}
		
		// Replaces the JVM-wide default time zone with GMT (offset 0), so date handling in every
		// thread of the process changes, not just this request.
		TimeZone.setDefault(new SimpleTimeZone(0, "GMT"));

		if (Log.isVerbose()) {
			Log.verbose("RetrievalManager", 2, (settings.getStartDate() + " to " + settings.getEndDate()));
		}

		try {
			TimeRange timeRange = streamer.getTimeRange();
			streamer.setOutputStream(stream);
			if (Log.isVerbose()) {
				Log.verbose("RetrievalManager", 2, "Asking Store for data. Streamer: "+streamer.getClass().getName() +", timeRange: "+timeRange);
			}
			// set content type for file save
			setResponseHeaders(settings, resp);

			// Headers are set just above, before the store starts writing, because a servlet
			// response cannot change headers once the body is committed; the monitor is attached
			// right before data flows.
			streamer.setMonitor(monitor);
			store.getUsingTime(streamer, timeRange);
		} catch (NullPointerException npE) {
			npE.printStackTrace();
			return -1;
		} catch (Exception e) {
			Log.error("RetrievalManager", 5, "Sending file", e);
			return 0;
		}

		// Flushed and closed only after a successful transfer; the early error returns above leave
		// the stream open.
		try {
			stream.flush();
			stream.close();
		} catch (IOException e) {
			Log.error("RetrievalManager", 6, "Closing stream", e);
		}

		return streamer.getNumBytesWritten();
	}


	/**
	 * Builds a new streamer on every call, so no streamer state is shared between requests. Keys 6
	 * to 10 and 13 all use the CSV streamer, and any unlisted key returns null, which sendData
	 * turns into an error message.
	 */
	private static RetrievalStreamer getRetrievalStreamer(int handlerKey) {
		RetrievalStreamer streamer = null;

		switch(handlerKey) {
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 13 :
				streamer = new CSVStreamer();
				break;
				
			case 4 :
				streamer = new MiniSeedStreamer();
				break;
				
			case 11 :
				streamer = new LogStreamer();
				break;
				
			case 12:
				streamer = new ConfigurationStreamer();
				break;
				
			case 5:
				streamer = new AsciiStreamer();
				break;
				
			case 15:
				streamer = new RdfStreamer();
				break;

			case 14:
				streamer = new SeisanStreamer();
				break;
				
			case 16:
				streamer = new SegyStreamer();
				break;
			
			case 17 :
				streamer = new SortedMiniSeedStreamer();
				break;

			default:
				return null;
		}

		return streamer;
	}


	/**
	 * Writes the message as the whole text/html body and closes the stream; always returns 0 so
	 * callers can hand it back as the byte count.
	 */
	private static long sendError(HttpServletResponse resp, String string) {
		try {
			resp.setContentType("text/html");	
			ServletOutputStream out = resp.getOutputStream();
			out.println(string);
			out.close();
		} catch (IOException e) {
			Log.error("RetrievalManager", 10, "Could not send error message to user!", e);
		}
		return 0;
	
	}


	/**
	 * Format flags are tested in a fixed order (Seisan, sorted miniSEED, SEG-Y, system
	 * configuration), so if several are set the first match wins; anything else is sent as
	 * octet-stream.
	 */
	private static void setResponseHeaders(RetrievalSettings settings,
			HttpServletResponse resp) {
		
		if (settings.isFormatSeisan()) {
			resp.setContentType(CONTENT_TYPE_STORE_DATA_TO_SEISAN);
			
		} else if (settings.isFormatMiniSeedSorted()) {
			resp.setContentType(CONTENT_TYPE_STORE_DATA_TO_SORTED_MINISEED);
			
		} else if (settings.isFormatSegy()) {
			resp.setContentType(CONTENT_TYPE_STORE_DATA_TO_SEGY);	
				
		} else if (settings.isSystemConfiguration()) {
			resp.setContentType(CONTENT_TYPE_TURTLE);
			
		} else {
			resp.setContentType(CONTENT_TYPE_OCTET_STREAM);
		}
		resp.setHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=" + settings.getDefaultFileName());
	}





	/**
	 * Without the licensed store-retrieval feature it returns 0 without writing anything to the
	 * response. Only IOException is caught, but the finally block cancels the keep-alive timer on
	 * any exception.
	 */
	private static long sendStore(ProgressMonitor monitor, Store store, HttpServletResponse resp, RetrievalSettings settings) {

		if (!LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/retrieval/store")) {
			return 0;
		}
		
		// create a timer that will touch the UITimeoutTimer
		// so that the UI won't time out while downloading the store
		Timer uiKeepAlive = getUIKeepAliveTimer();

		long totalBytes = 0;
		try {
			// calculate total size to send
			long storeSize = store.getUsedSpace();

			if (Log.isDebug()) {
				Log.debug("RetrievalManager", 10, "Sending Store " + storeSize + " bytes");
			}

			VolumeFileOutputStream stream;

			// if store can be sent in 1 file, then use VolumeFileOutputStream and write file header
			if (storeSize < MAXIMUM_STORE_FILE_SIZE) {
				stream = new VolumeFileOutputStream(resp.getOutputStream(), (long) MAXIMUM_STORE_FILE_SIZE);

				// Set various response headers
				setResponseHeaders(settings, resp);
				
				// Write the file header and update bytes sent
				totalBytes += VolumeHeader.writeHeader(stream, storeSize);

				// if store cannot be sent in one file, need to use multipart
			} else  {

				if (Log.isDebug()) {
					Log.debug("RetrievalManager", 10, "Sending Store in mutliple files");
				}
				
				stream = new VolumeMultipartStream(resp, "store", MAXIMUM_STORE_FILE_SIZE);
			}

			// set initial progress
			monitor.setPercentDone(3);

			// Stream the store and wait until done
			final long startTime = System.currentTimeMillis();
			// startStreamingStore hands the work to the store's task, and waitForTaskCompletion
			// blocks this thread until it ends. The byte count is then read from the monitor's
			// numBytes result, which must be a Long when present.
			store.startStreamingStore(monitor, stream);
			store.waitForTaskCompletion();
			final Object numBytes = monitor.getResult("numBytes");
			if (null != numBytes) {
				totalBytes += ((Long) numBytes).longValue();
			}
			
			if (Log.isDebug()) {
				final long endTime = System.currentTimeMillis();
				final long duration = endTime - startTime;
				// duration is in milliseconds
				final long rateKbps = (0 == duration ? -1 : totalBytes * 1000 / 1024 / duration);
				Log.debug("RetrievalManager", 8, "Streamed Store " + totalBytes + " bytes in " + (duration / 1000.0f) + " sec ("
				                                 + rateKbps + " KB/s)");
			}

			stream.flush();

		} catch(IOException e) {
			Log.error("RetrievalManager", 7, "Streaming Store ", e);
			
		} finally {
			uiKeepAlive.cancel();
		}
		
		return totalBytes;
	}




	/**
	 * A daemon timer, so it never keeps the JVM alive; it touches the UI timeout at once and then
	 * every 10 seconds until the caller cancels it.
	 */
	private static Timer getUIKeepAliveTimer() {
		Timer uiKeepAlive = new Timer(true);
		uiKeepAlive.schedule(new TimerTask() {
			public void run() {
				UITimeoutTimer.instance().touch();
			}
		}, 0, UI_KEEP_ALIVE_TIME);
		return uiKeepAlive;
	}

}
