package ca.syberia.servlet.playback;

import ca.syberia.apollo.IdentificationManager;
import ca.syberia.apollo.MissionControl;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.io.VolumeHeader;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.UITimeoutTimer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * The PlaybackManager is the Servlet interface for getting data out of the Store.  The {@link #sendData sendData()}
 * method takes an HTTPServletResponse object and sends data based on the {@link PlaybackSettings PlaybackSettings}
 * defined in the Playback UI.
 * <br>
 * The Playback UI supports multiple data formats.  Each format is supported by a different Streamer object; each one streaming a different format.
 * Which Streamer depends on the Settings given by the UI, which also determine the headers--the content type and suggested filename header tags.
 *
 */
public class PlaybackManager {
  /**
   * Period in milliseconds of the keep-alive timer used during a store download, so the UI session
   * is touched every 10 seconds.
   */
  private static final long UI_KEEP_ALIVE_TIME = 10000L;

  /**
   * 1000 * 1024 * 1024 = 1,048,576,000 bytes, which still fits in an int. This is the cap per
   * volume file, and any store that uses this much or more is sent as a multipart response.
   */
  private static final int MAXIMUM_STORE_FILE_SIZE = 1000 * 1024 * 1024;

  private static final String CONTENT_TYPE_OCTET_STREAM =
		"application/octet-stream";
	private static final String CONTENT_TYPE_MINISEED_TO_SEISAN =
		"application/miniseedToSeisan";
	private static final String HEADER_CONTENT_DISPOSITION =
		"content-disposition";

  /**
   * Called by the servlet to transmit the stream.
   *
   * @param monitor The ProgressMonitor to keep track of the transmission.
   * @param settings The PlaybackSettings Object which describes what we are streaming and for which channel(s).
   * @param store The NPStore Object whose data we are streaming.
   * @param resp The HttpServletResponse Object that we write too.
   *
   * @return The number of bytes sent.
   */
  public static synchronized long sendData
       (ProgressMonitor monitor, PlaybackSettings settings, NPStore store,
        HttpServletResponse resp) {
    // A store download takes its own path, skipping the output-stream and store-ready checks
    // below.
    if (settings.isStore())
      return sendStore(monitor, store, resp, settings);

    OutputStream stream = null;
    try {
      stream = resp.getOutputStream();
      if(stream == null){
        Log.error ("PlaybackManager", 2, "Output stream for HTTP Response is null.");
        return 0;
      }
    }
    catch (IOException e2) {
        Log.error ("PlaybackManager", 3, "Creating output stream",e2);
        return 0;
    }
    // When the store is busy the client gets a text error and no data, and the count returned is
    // 0.
    if (!store.isReady()) {
      Log.debug ("PlaybackManager", 8, "Store is Busy!");
      return sendError(resp, "Store is Busy");
    }
    return sendData (monitor, settings, store, resp, stream);

  }

  /**
   * The responsible method for getting the data into the correct format and streams it to the UI.
   *
   * @param monitor The ProgressMonitor to keep track of the transmission.
   * @param settings The PlaybackSettings Object which describes what we are streaming and for which channel(s).
   * @param store The NPStore Object whose data we are streaming.
   * @param resp The HttpServletResponse Object that we write too.
   * @param stream The OutputStream to write to.
   * @return The number of bytes written to the stream.
   */
  private static long sendData
		(ProgressMonitor monitor, PlaybackSettings settings, NPStore store,
		 HttpServletResponse resp, OutputStream stream) {

    short dataType = settings.getDataFormat ();
    PlaybackStreamer streamer = getPlaybackStreamer (dataType);

    if(streamer == null){
      if (Log.isError ())
        Log.error ("PlaybackManager", 4,
                   "Invalid Streamer type: " + dataType);
      return sendError (
          resp, "Unknown Data Type: " + dataType);
    }
    try {
      streamer.setPlaybackSettings(settings);
    }
    catch (PlaybackException ex) {
      return sendError(resp, ex.getMessage());
    }
    if (Log.isVerbose ())
      Log.verbose ("PlaybackManager", 2,
                   settings.getStartDate () + " to " + settings.getEndDate ());
    try {
      TimeRange timeRange = streamer.getTimeRange();
      streamer.setOutputStream(stream);
      if (Log.isVerbose ()) {
        Log.verbose ("PlaybackManager", 2,
                     "Asking Store for data. Streamer: " +
                     streamer.getClass ().getName ()
                     + ", timeRange: " + timeRange);
      }
      // Headers are set only after the settings were accepted, so a rejected request can still
      // answer as text/html. They must be set before the store writes any body bytes.
      setResponseHeaders(settings,resp);
      streamer.setMonitor(monitor);
      // The hook runs before the store streams, so format header bytes such as the SEISAN record
      // come first.
      streamer.beforeRecevingStreamingStoreData();
      store.getUsingTime (streamer, timeRange);
    }
    catch (NullPointerException ex) {
      ex.printStackTrace ();
      return -1;
    }
    catch (Exception e2) {
      Log.error ("PlaybackManager", 5, "Sending file",e2);
      return 0;
    }
    try {
      stream.flush();
      stream.close();
    }
    catch (IOException ex5) {
      Log.error("PlaybackManager", 6, "Closing stream", ex5);
    }
    return streamer.getNumBytesWritten();
  }

  /**
   * Get the proper streamer for the data type.
   * @param dataType The type of data being streamed.
   * @return The Streamer Object, or null for an unknown data type.
   */
  private static PlaybackStreamer getPlaybackStreamer (int dataType) {
    PlaybackStreamer streamer = null;
    // Codes 6 to 10 and 13 all map to the same CSV streamer. Any other code gives null, and the
    // caller reports that as an unknown data type.
    switch (dataType) {
      case 4: // miniSEED
				streamer = new MiniSeedStreamer();
        break;
      case 5: // ASCII
				streamer = new AsciiStreamer();
				break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 13:
        streamer = new CSVStreamer();
        break;
      case 11: // log
        streamer = new LogStreamer();
        break;
      case 12: // configuration
        streamer = new ConfigurationStreamer();
        break;
      case 14: // SEISAN
        streamer = new SeisanStreamer();
        break;
      default:
				return null;
		}
    return streamer;

  }

  /**
   * Send an error message to the browser.
   * @param resp The HttpServletResponse object that goes to the browser.
   * @param msg The message to send.
   * @return 0 because we did not send any data.
   */
  private static long sendError (HttpServletResponse resp, String msg) {
    try {
      // The content type is set before the body is written, because it cannot change once the
      // response is committed.
      resp.setContentType("text/html");
      ServletOutputStream outputStream = resp.getOutputStream ();
      outputStream.println (msg);
      outputStream.close ();
    }
    catch (IOException ex6) {
      Log.error ("PlaybackManager", 10,
                 "Could not send error message to user!",ex6);
    }

    return 0;
  }

  /**
	 * Set the headers on the HttpServletResponse.
	 * @param settings The PlaybackSettings object is the source of the default filename.
	 * @param resp The HttpServletResponse whose header is set.
	 */
	private static void setResponseHeaders
			(PlaybackSettings settings, HttpServletResponse resp) {
		if (settings.isFormatSeisan())
			resp.setContentType(CONTENT_TYPE_MINISEED_TO_SEISAN);
    else
      resp.setContentType(CONTENT_TYPE_OCTET_STREAM);
    resp.setHeader (HEADER_CONTENT_DISPOSITION,
                    "attachment; filename=" +
                    settings.getDefaultFileName ());
  }

  /*
   * Sends the contents of the store, as a single file or in multiple parts when it is large.
   * @param monitor ProgressMonitor that gets update
   * @param store Store to stream
   * @param response Response to stream store data output to
   * @param settings Settings that give the response headers
   */
  private static long sendStore(ProgressMonitor monitor, NPStore store,
                                HttpServletResponse response,
                                PlaybackSettings settings ) {

    // Store download must be licenced
    if (!MissionControl.instance()
        .getLicence()
        .isFeatureEnabled("http://nmx.ca/05/features/playback/store"))
    {
      // Without the licence feature nothing at all is written to the response.
      return 0;
    }

    // The timer keeps the UI alive for the whole download and is cancelled in the finally block,
    // so it also stops after an IOException.
    Timer uiKeepAlive = getUIKeepAliveTimer();

    long numBytesTotal = 0;
    try {
      long spaceUsed = store.getUsedSpace();
      if (Log.isDebug()) {
        Log.debug("PlaybackManager", 10,
                  "Sending Store " + spaceUsed + " bytes");
      }

      VolumeFileOutputStream stream;
      // A store below the cap goes as one file, and its volume header bytes are counted in the
      // total. A larger store goes as multipart, where each part carries its own headers, so the
      // response headers are not set here.
      if (spaceUsed < MAXIMUM_STORE_FILE_SIZE) {
        stream = new VolumeFileOutputStream(
            response.getOutputStream(), (long) MAXIMUM_STORE_FILE_SIZE);
        setResponseHeaders(settings,response);
        numBytesTotal += VolumeHeader.writeHeader(
            stream,  spaceUsed);
      }
      else {
        if (Log.isDebug()) {
          Log.debug("PlaybackManager", 10,
                    "Sending Store in mutliple files");
        }
        String filenamePrefix = "Taurus" +
            IdentificationManager.instance().getTaurusSerialNumber();
        stream = new VolumeMultipartStream(
            response, filenamePrefix, MAXIMUM_STORE_FILE_SIZE);
      }
      monitor.setPercentDone(3);

      long startTime = System.currentTimeMillis();
      store.startDownload(monitor, stream);
      // Waiting for completion makes sure the monitor's numBytes result exists before it is read.
      // If that result is null, the total holds only the header bytes.
      store.waitForTaskCompletion();
      Object numBytesObj = monitor.getResult("numBytes");
      if (numBytesObj != null) {
        numBytesTotal += ( (Long) numBytesObj).longValue();
      }
      if (Log.isDebug()) {
        long endTime = System.currentTimeMillis();
        long costTime = endTime - startTime;
        long numBytesPerSeoond = -1;
        if (costTime != 0) {
          // costTime is in milliseconds
          numBytesPerSeoond = (numBytesTotal / 1024) * 1000 / costTime;
        }
        Log.debug("PlaybackManager", 8,
                  "Streamed Store " + numBytesTotal + " bytes in " +
                  ((float) costTime / 1000) + " sec (" +
                  numBytesPerSeoond + " KB/s)");
      }
      // The stream is only flushed here and is not closed.
      stream.flush();
    }
    catch (IOException ex) {
      Log.error("PlaybackManager", 7,
                "Streaming Store ",ex);
    }
    finally {
      uiKeepAlive.cancel();
    }
    return numBytesTotal;
  }

  /**
   * Keeps the UI session from timing out.
   * @return The running timer, so UI event handler can cancel thread.
   */
  private static Timer getUIKeepAliveTimer() {
    // A daemon timer, so it never keeps the JVM alive. A delay of 0 touches the session at once,
    // and then again every UI_KEEP_ALIVE_TIME.
    Timer uiKeepAlive = new Timer(true);
    uiKeepAlive.schedule(
        new TimerTask() {
          public void run() {
            UITimeoutTimer.instance().touch();
          }
        }, 0, UI_KEEP_ALIVE_TIME);
    return uiKeepAlive;
  }
}
