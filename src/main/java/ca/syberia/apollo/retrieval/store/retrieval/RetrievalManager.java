/*
 * Runs one data retrieval at a time and streams it into an HTTP response. start registers a new
 * manager in a static slot with compare-and-set, runs the send, and clears the slot in a finally
 * block, so cancel from another caller can reach the running manager and stop its streamer.
 * doSendData takes one of two paths. A file store with the store setting is streamed whole through
 * a volume stream. Any other request picks a streamer from the data format number, configures it,
 * sets headers, and has the store push the time range through it. Failures are logged and end as 0
 * bytes, or -1 for a NullPointerException.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.apollo.retrieval.store.retrieval.storedata.SacStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.storedata.SegyStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.storedata.SeisanStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.storedata.SortedMiniSeedStreamer;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.VolumeFileOutputStream;
import ca.syberia.io.VolumeHeader;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.range.TimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.Store;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.HttpUtil;
import ca.syberia.web.UserActivityMonitor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class RetrievalManager
{
    /**
     * Sentinel that start returns instead of the byte count when cancel set the cancelled flag
     * during the run.
     */
    static final long CANCELLED = -100;

    private static final SimpleTimeZone UTC_TIME_ZONE = new SimpleTimeZone(0, "GMT");

    private static final String CLASSNAME = "RetrievalManager";

    /**
     * Keep-alive period in milliseconds, so the user activity touch fires every 10 seconds while a
     * store streams.
     */
    private static final long UI_KEEP_ALIVE_TIME = 10000;

    /**
     * 1024 * 1024 * 1000 = 1,048,576,000 bytes, which still fits in an int. A store smaller than
     * this gets response headers and one volume header; the value is also the file size limit
     * given to VolumeFileOutputStream.
     */
    private static final int MAXIMUM_STORE_FILE_SIZE = 1024 * 1024 * 1000;
    private static final String HEADER_CONTENT_DISPOSITION = "content-disposition";

    private static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    private static final String CONTENT_TYPE_STORE_DATA_TO_SEISAN = "application/storeDataToSeisan";
    private static final String CONTENT_TYPE_STORE_DATA_TO_SORTED_MINISEED = "application/storeDataToSortedMiniSEED";
    private static final String CONTENT_TYPE_STORE_DATA_TO_SEGY = "application/storeDataToSegy";
    private static final String CONTENT_TYPE_STORE_DATA_TO_SAC = "application/storeDataToSac";
    private static final String CONTENT_TYPE_TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.toString();

    /**
     * Holds the manager of the retrieval now running, or null when idle; cancel can only find a
     * target through this slot.
     */
    private static final AtomicReference<RetrievalManager> CURRENT = new AtomicReference<>();

    private RetrievalStreamer m_streamer;
    /**
     * Volatile so that a write made by the thread calling cancel is seen when start reads it after
     * sendData returns.
     */
    private volatile boolean m_cancelled = false;

    public static long start(ProgressMonitor monitor, RetrievalSettings retrievalSettings, RetrievalStore store, HttpServletResponse response)
    {
        RetrievalManager manager = new RetrievalManager();
        // Only the caller that moves the slot from null wins; a second concurrent request fails
        // here before touching its response.
        if ( !CURRENT.compareAndSet(null, manager))
        {
            throw new IllegalStateException("Another download is in progress");
        }

        long result;
        try
        {
            result = manager.sendData(monitor, retrievalSettings, store, response);
        }
        finally
        {
            // Cleared in finally so an exception thrown by the send still frees the slot for the
            // next retrieval.
            CURRENT.set(null);
        }

        // The cancel flag overrides whatever count the streamer reached.
        return manager.m_cancelled ? CANCELLED : result;
    }

    public static void cancel()
    {
        RetrievalManager manager = CURRENT.get();
        if (manager != null)
        {
            manager.doCancel();
        }
    }

    private RetrievalManager() {}

    private void doCancel()
    {
        // Reads the field once, since sendData assigns it. If cancel comes before a streamer
        // exists, or on the whole-store path, which never sets one, nothing is stopped and the
        // cancelled flag stays false.
        RetrievalStreamer streamer = m_streamer;
        if (streamer != null)
        {
            streamer.setDone(true);
            m_cancelled = true;
        }
    }

    /**
     * Main entry point for sending data to the output stream of the servlet response.
     */
    private long sendData(ProgressMonitor monitor, RetrievalSettings settings, RetrievalStore store, HttpServletResponse response)
    {
        return doSendData(monitor, settings, store, response);
    }

    /**
     * Select storage format and instantiate <code>RetrievalStreamer</code>.
     * send it to the <code>sendData</code> method
     */
    private long doSendData(ProgressMonitor monitor, RetrievalSettings settings,
        RetrievalStore store, HttpServletResponse response)
    {
        // This path skips the streamer entirely, so the format and channel settings are not
        // checked, and cancel cannot stop it.
        if (settings.isStore() && store instanceof FileStore)
        {
            return sendStore(monitor, (Store)store, response, settings);
        }

        // all others need information about bytes sent,
        // and have a servlet output stream

        ServletOutputStream os = null;
        try
        {
            os = response.getOutputStream();
            if (os == null)
            {
                Log.error(CLASSNAME, 2, "Output stream for HTTP Response is null.");
                return 0L;
            }
        }
        catch (IOException e1)
        {
            Log.error(CLASSNAME, 3, "Creating output stream", e1);
            return 0L;
        }

        // Readiness is checked only after the output stream is obtained; a busy store answers HTTP
        // 500 and counts as 0 bytes.
        if (!store.isReady())
        {
            try
            {
                Log.debug(CLASSNAME, 8, "Store is Busy!");
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Store is Busy");
            }
            catch (IOException e)
            {
                Log.error("RetrivalManager", 23, "Cannot send error", e);
            }
            return 0L;
        }

        return sendData(monitor, settings, store, response, os);
    }

    /**
     * Instantiates the correct data retrieval streamer and gets the Store to push data to it.
     * @param monitor for registering/canceling of task
     * @param settings user settings
     * @param store Store to stream data from
     * @param response server response
     * @param os servlet output stream
     *
     * @return the number of bytes written to the output stream
     */
    private long sendData(ProgressMonitor monitor, RetrievalSettings settings, RetrievalStore store, HttpServletResponse response, OutputStream os)
    {
        // The format's number both selects the streamer and appears in the error text when no
        // streamer matches.
        int handlerKey = settings.getDataFormat().getNumber();
        m_streamer = getRetrievalStreamer(handlerKey);

        if (m_streamer == null)
        {
            Log.error(CLASSNAME, 4, "Invalid Streamer type: " + handlerKey);
            return sendError(response, "Unknown Data Type: " + handlerKey);
        }

        // set only the correct settings
        try
        {
            // Throws when no channels are selected or a channel has no band; the message goes back
            // to the client as an HTML body instead of data.
            m_streamer.setRetrievalSettings(settings);
        }
        catch (RetrievalException ex)
        {
            return sendError(response, ex.getMessage());
        }

        // Changes the JVM-wide default time zone to a zero-offset zone, which affects every
        // thread, not just this request.
        TimeZone.setDefault(UTC_TIME_ZONE);
        if (Log.isVerbose())
        {
            Log.verbose(CLASSNAME, 2, settings.getStartDate() + " to " + settings.getEndDate());
        }

        try
        {
            // get time range to be used by the store for fetching
            TimeRange range = m_streamer.getTimeRange();
            // The stream must be attached before the store starts pushing packets, or the streamer
            // has nowhere to write.
            m_streamer.setOutputStream(os);

            if (Log.isVerbose())
            {
                Log.verbose(CLASSNAME, 2,
                    "Asking Store for data." +
                    " Streamer: " + m_streamer.getClass().getName() +
                    ", timeRange: " + range);
            }

            // Headers are set only after validation succeeded, so the earlier error paths keep
            // their HTML content type.
            setResponseHeaders(settings, response);

            m_streamer.setMonitor(monitor);
            // The store drives the configured streamer over the time range taken from the
            // settings.
            store.getUsingTime(m_streamer, range);
        }
        catch (NullPointerException ex)
        {
            // A NullPointerException is returned as -1 with no log entry, unlike other failures,
            // which are logged and return 0.
            return -1L;
        }
        catch (Exception ex)
        {
            Log.error(CLASSNAME, 5, "Sending file", ex);
            return 0L;
        }

        try
        {
            // Flush and close happen only when streaming did not throw; a close failure is logged
            // but the byte count is still returned.
            os.flush();
            os.close();
        }
        catch (IOException ex)
        {
            Log.error(CLASSNAME, 6, "Closing stream", ex);
        }

        return (long) m_streamer.getNumBytesWritten();
    }

    private static RetrievalStreamer getRetrievalStreamer(int handlerKey)
    {
        RetrievalStreamer streamer = null;

        // A new streamer is built for each request, so per-request caches and first-packet state
        // start empty. All the listed state-of-health outputs and user CSV share one CSV streamer.
        switch(RetrievalConstants.Output.getByNumber(handlerKey))
        {
            case MINISEED:
                streamer = new MiniSeedStreamer();
                break;

            case ASCII:
                streamer = new AsciiStreamer();
                break;

            case USER_SELECTED_CSV:
            case ENVIRONMENT_SOH:
            case GPS_SATELLITE_SOH:
            case GPS_TIME_SOH:
            case INSTRUMENT_SOH:
            case PPC_SOH:
            case TRIGGERS_SOH:
            case ACQUISITION_SOH:
            case TDMA_RX_SLOT_SOH:
            case TDMA_TX_SLOT_SOH:
                streamer = new CSVStreamer();
                break;

            case CONFIGURATION:
                streamer = new ConfigurationStreamer();
                break;

            case SEISAN:
                streamer = new SeisanStreamer();
                break;

            case SEGY:
                streamer = new SegyStreamer();
                break;

            case SAC:
                streamer = new SacStreamer();
                break;

            case MINISEED_SORTED:
                streamer = new SortedMiniSeedStreamer();
                break;

            case TURTLE:
                streamer = new RdfStreamer();
                break;

            // Null tells sendData to answer "Unknown Data Type".
            default:
                return null;
        }

        return streamer;
    }

    /**
     * @return number of bytes sent
     */
    private static long sendError(HttpServletResponse response, String message)
    {
        try
        {
            // Writes the message as an HTML body and closes the stream, yet reports 0 bytes
            // whatever was written.
            HttpUtil.setContentTypeHtml(response);
            final ServletOutputStream os = response.getOutputStream();
            os.println(message);
            os.close();
        }
        catch (IOException ex)
        {
            Log.error(CLASSNAME, 10, "Could not send error message to user!", ex);
        }

        return 0L;
    }

    private void setResponseHeaders(RetrievalSettings settings, HttpServletResponse response)
    {
        // The first matching format wins in this order, so Seisan beats SAC if both flags were
        // set. Anything unmatched is sent as an octet stream; the attachment file name always
        // comes from the settings.
        if (settings.isFormatSeisan()) { response.setContentType(CONTENT_TYPE_STORE_DATA_TO_SEISAN); }

        else if (settings.isFormatSac()) { response.setContentType(CONTENT_TYPE_STORE_DATA_TO_SAC); }
        else if (settings.isFormatMiniSeedSorted()) { response.setContentType(CONTENT_TYPE_STORE_DATA_TO_SORTED_MINISEED); }
        else if (settings.isFormatSegy()) { response.setContentType(CONTENT_TYPE_STORE_DATA_TO_SEGY); }
        else if (settings.isSystemConfiguration()) { response.setContentType(CONTENT_TYPE_TURTLE); }
        else { response.setContentType(CONTENT_TYPE_OCTET_STREAM); }

        response.setHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=" + settings.getDefaultFileName());
    }

    /**
     * @return number of bytes sent
     */
    @SuppressWarnings("boxing")
    private long sendStore(ProgressMonitor monitor, Store store, HttpServletResponse response, RetrievalSettings settings)
    {
        // Without the licensed store-retrieval feature nothing is written to the response and 0 is
        // returned.
        if ( !LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/retrieval/store"))
        {
            return 0L;
        }

        // Keeps marking user activity while a possibly long store stream runs; it is cancelled in
        // finally on every exit.
        Timer timer = getUIKeepAliveTimer();

        long bytes = 0;
        try
        {
            long storeSize = store.getUsedSpace();

            if (Log.isDebug())
            {
                Log.debug(CLASSNAME, 10, "Sending Store " + storeSize + " bytes");
            }

            VolumeFileOutputStream vos;
            // Only a store below the limit gets response headers and a volume header carrying its
            // size. The header bytes start the count; larger stores get neither here.
            if (storeSize < MAXIMUM_STORE_FILE_SIZE)
            {
                vos = new VolumeFileOutputStream(response.getOutputStream(), MAXIMUM_STORE_FILE_SIZE);
                setResponseHeaders(settings, response);

                bytes += VolumeHeader.writeHeader(vos, storeSize, true, System.currentTimeMillis());
            }
            else
            {
                if (Log.isDebug())
                {
                    Log.debug(CLASSNAME, 10, "Sending Store in multiple files");
                }
                vos = new VolumeFileOutputStream(response.getOutputStream(), MAXIMUM_STORE_FILE_SIZE);
            }

            // Reports 3 percent done before streaming begins.
            monitor.setPercentDone(this, 3);

            // the number of bytes streamed by the store is reported through the monitor result "numBytes"
            long start = System.currentTimeMillis();
            store.startStreamingStore(monitor, vos);

            // Waiting for the task is what makes the "numBytes" result available on the monitor
            // below.
            store.waitForTaskCompletion();

            Object numBytes = monitor.getResult("numBytes");
            if (numBytes != null)
            {
                // A missing result leaves only the header bytes in the count.
                bytes += (Long)numBytes;
            }

            if (Log.isDebug())
            {
                long end = System.currentTimeMillis();
                long time = end - start;
                long speed = -1L;
                // Guards the division when start and end fall in the same millisecond; speed then
                // stays -1.
                if (time != 0L)
                {
                    speed = (bytes / 1024L) / time;
                }
                Log.debug(CLASSNAME, 8, "Streamed Store " + bytes + " bytes in " + time / 1000.0f + " sec (" + speed + " KB/s)");
            }

            // The volume stream is flushed but not closed here, unlike the streamer path.
            vos.flush();
        }
        catch (IOException ex)
        {
            Log.error(CLASSNAME, 7, "Streaming Store ", ex);
        }
        finally
        {
            timer.cancel();
        }

        return bytes;
    }

    private static Timer getUIKeepAliveTimer()
    {
        // A daemon timer so it cannot keep the JVM alive. Delay 0 touches activity at once, then
        // every UI_KEEP_ALIVE_TIME milliseconds.
        Timer timer = new Timer("RetrievalUiTicker", true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                UserActivityMonitor.instance().touch();
            }
        }, 0, UI_KEEP_ALIVE_TIME);
        return timer;
    }
}
