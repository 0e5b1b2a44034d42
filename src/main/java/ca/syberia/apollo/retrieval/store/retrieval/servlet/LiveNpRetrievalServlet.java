/*
 * Streams live and historical NP packets to HTTP clients, or answers with one packet when the
 * single parameter is present. doGet first refuses with 503 once the shared RUNNING_STREAMERS list
 * reaches a model-dependent cap. It then turns the query into
 * LiveAndHistoricalNpRetrievalParameters, answering 400 if that fails, and historical or single
 * requests get 204 when no default store exists. A streaming request adds a streamer to the list,
 * starts it and blocks until it finishes, and the streamer removes itself on completion. A single
 * request searches the store over a short window and otherwise waits for a live packet from an
 * observer registered with the data monitor.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.shortTermComplete.DisabledShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfiguration;
import ca.syberia.apollo.core.acq.shortTermComplete.ShortTermCompleteConfigurationImpl;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters.ChannelCategory;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalStreamer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.store.FileStore;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.util.Base64;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.collections.CopyOnAddList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams live and historical NP packets over HTTP, or returns a single packet
 * when the client asks for one.
 */
public class LiveNpRetrievalServlet extends HttpServlet 
{
	public static final String PATH = "/retrieval/np/live/http/";
	
	/**
	 * Parsed with Long.decode, so "0x10" reads as 16 and a leading zero reads as octal; when
	 * absent there is no start time.
	 */
	public static final String PARAM_STARTTIMENANOS = "startTimeNanos";
	
	public static final String PARAM_FILTER = "filter";
	public static final String PARAM_CHANNELID = "channelId";
	public static final String PARAM_INSTRUMENTID = "instrumentId";
	/**
	 * Values are comma-separated and may repeat; only timeseries and soh have an effect.
	 */
	public static final String PARAM_ALLOF = "allOf";
	public static final String VALUE_TIMESERIES = "timeseries";
	public static final String VALUE_SOH = "soh";
	/**
	 * Parsed as an int threshold; when absent, short-term complete is disabled.
	 */
	public static final String PARAM_SHORTTERMCOMPLETETHRESHOLD = "shortTermComplete";
	public static final String PARAM_ATTEMPT_IN_ORDER = "attemptInOrder";

	/**
	 * The streaming cap is 8 for instrument model 18 and 2 for any other model.
	 */
	private static final int  MAX_STREAMERS_APOLLOSERVER   = 8;
	private static final int  MAX_STREAMERS_DEFAULT		   = 2;	
	
	//
    // time range searched from the requested start time for a historical single packet
	//
    private static final long   SINGLE_GAP_TOLERANCE_NS    = Time.millisToNanos(500);
    /**
     * Default wait in milliseconds for a live packet when the timeout parameter is absent or not
     * an integer.
     */
    private static final int    SINGLE_DEFAULT_TIMEOUT_MS  = 5000;
    /**
     * Default backfill in seconds; for a live single request the store is searched this far back
     * from its most recent time.
     */
    private static final int    SINGLE_DEFAULT_BACKFILL_SEC= 30;
    
    /**
     * Its presence alone, with any value, selects the single-packet response.
     */
    private static final String PARAM_SINGLE	           = "single";
    private static final String PARAM_BACKFILL             = "backfill";
    private static final String PARAM_TIMEOUT              = "timeout";

    //
    // These are used when the client requests a single packet response 
    //
    private static final String HTTP_HEADER_ACCEPT         = "Accept";
    private static final String HTTP_TYPE_PLAIN_TEXT       = "text/plain";
    /**
     * A session id sent by the client is echoed back in the header of a single-packet reply.
     */
    private static final String HTTP_HEADER_SESSION_ID     = "X-Session-ID";
    
    
	/**
	 * Shared by every request to this servlet: request threads add and remove streamers, each
	 * streamer removes itself when done, and its size is compared with the cap.
	 */
	private static final List<LiveAndHistoricalNpRetrievalStreamer> RUNNING_STREAMERS = new CopyOnAddList();
	
	public static List<LiveAndHistoricalNpRetrievalStreamer> getRunningStreamers() {
	  //
	  // Return the active streamers list for stats
	  //
	  return RUNNING_STREAMERS;
	}
	
	/**
	 * Called from the completed override of each streamer created in doGet.
	 */
	static void streamerStopped(LiveAndHistoricalNpRetrievalStreamer a_streamer) 
	{
		RUNNING_STREAMERS.remove(a_streamer);
	}
	
    /**
     * Process the HTTP Get request
     */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException 
	{	    	    
		LiveAndHistoricalNpRetrievalStreamer liveStreamer = null;        

	    // The cap is checked before any parsing, and a rejected client gets a bare 503.
	    if ((RUNNING_STREAMERS.size() >= getMaxNumStreamers())){
	        response.setStatus(503); // service unavailable
	        return;
	    }

	    // A null result means a 400 has already been sent, so nothing more is written.
	    LiveAndHistoricalNpRetrievalParameters parameters = createParameters(request, response);
	    if (parameters != null) 
	    {
            boolean isSingle = (request.getParameter(PARAM_SINGLE) != null);
	        // Plain live streaming works without a store; historical and single requests need one.
	        if ((parameters.isHistoricalPackets() || isSingle) &&
	            !DefaultStoreFinder.defaultStoreExists())
			{
                //
                // Abort if we don't have a store at runtime but one was requested.
                //
				response.sendError(HttpServletResponse.SC_NO_CONTENT, "No Store");
	        } 
	        else 
	        {
	            if (isSingle)
	            {
		            sendSinglePacket(request, response, parameters);			            	
	            }
	            else {
	                response.setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
	                
	                DataOutputStream out = new DataOutputStream(response.getOutputStream());
	                // The anonymous subclass hooks completion so the streamer leaves
	                // RUNNING_STREAMERS however it ends.
	                liveStreamer = new LiveAndHistoricalNpRetrievalStreamer(parameters, out, request.getRemoteHost(), request.getHeader("User-Agent"))
	                {
	                    @Override
	                    protected void completed() {
	                        super.completed();
	                        LiveNpRetrievalServlet.streamerStopped(this);
	                    }
	                };
	                // Flushing commits the status and headers, so the client sees the response
	                // begin before the first packet.
	                response.setStatus(HttpServletResponse.SC_OK);
	                response.setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
	                response.flushBuffer();
	                // Added only after the response is committed; from here on it counts toward
	                // the cap.
	                RUNNING_STREAMERS.add(liveStreamer);
	                	                
	                try
	                {
	                    liveStreamer.start(request.getRemoteHost());
	                }
	                catch (Exception e)
	                {
	                	// A streamer that fails to start is taken off the list and the failure is
	                	// logged.
	                	RUNNING_STREAMERS.remove(liveStreamer);
	                	Log.warning(this, 113, liveStreamer.getServiceName() + "Could not start streamer ", e);
	                }
	                try
	                {
	                    // Blocks the request thread until the streamer is done, which keeps the
	                    // response open while packets are written.
	                    liveStreamer.waitTilDone();
	                }
	                catch (Exception e)
	                {
	                	return;
	                }
	                finally
	                {
	                	Log.debug(this, 5, "Done live np retrieval");
	                }
	            }
	        }        
	    }
	}

	/**
	 * Limits the number of streaming clients depending on the instrument model.
	 */
	private int getMaxNumStreamers() {
        switch (MyInstrumentId.get().getModel()) {
		case 18: // Apollo Server
			return MAX_STREAMERS_APOLLOSERVER;

		default:
			return MAX_STREAMERS_DEFAULT;
		}
	}
	
    /**
     * Builds the retrieval parameters from the query parameters.<br>
     * Sends a bad request error and returns null if they cannot be parsed.
     * 
     */
	private LiveAndHistoricalNpRetrievalParameters createParameters(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		LiveAndHistoricalNpRetrievalParameters parameters;
		try 
		{
            //
			// retrieve all client supplied parameters
            //
			String param = request.getParameter(PARAM_STARTTIMENANOS);			
			Long startTimeNanos = (param == null) ? null : Long.decode(param);
			param = request.getParameter(PARAM_ATTEMPT_IN_ORDER);
			// Boolean.parseBoolean gives false for anything but true in any case.
			boolean attemptInOrder = (param == null) ? false : Boolean.parseBoolean(param);
			param = request.getParameter(PARAM_SHORTTERMCOMPLETETHRESHOLD);			
			// Holds either the disabled singleton or a threshold-based configuration, cast back to
			// ShortTermCompleteConfiguration when the parameters are built.
			Object shortTermCompleteConfig;
			if (param == null)
			{
				shortTermCompleteConfig = DisabledShortTermCompleteConfiguration.INSTANCE;
			}
			else
			{
				// A non-numeric threshold throws NumberFormatException, which the catch below
				// turns into a 400.
				shortTermCompleteConfig = new ShortTermCompleteConfigurationImpl(Integer.parseInt( param ));
			}
			
	        String filter = request.getParameter(PARAM_FILTER);
			Collection<String> channelIds = getValues(request, PARAM_CHANNELID);       
			
			Collection<String> values = getValues(request, PARAM_INSTRUMENTID);
			Collection<InstrumentId> instrumentIds = new ArrayList<InstrumentId>(values.size());
			for (String value : values)
			{
				instrumentIds.add(InstrumentIdFactory.load(value));
			}

			values = getValues(request, PARAM_ALLOF);
			// Neither value gives ALL, timeseries alone gives JUST_TIMESERIES, soh alone gives
			// JUST_SOH, and both give ALL, so allOf=timeseries,soh acts like no allOf.
			ChannelCategory category = ChannelCategory.ALL;
			if (values.contains(VALUE_TIMESERIES))
			{
				category = ChannelCategory.JUST_TIMESERIES;
			}
			if (values.contains(VALUE_SOH))
			{
				if (category == ChannelCategory.JUST_TIMESERIES)
				{
					category = ChannelCategory.ALL;
				}
				else
				{
					category = ChannelCategory.JUST_SOH;
				}
			}

			//
			// Create a parameters object from the client's request
			// 
			parameters = new LiveAndHistoricalNpRetrievalParameters(startTimeNanos,
					                                                filter,
					                                                channelIds, 
					                                                instrumentIds,
					                                                category,
					                                                (ShortTermCompleteConfiguration)shortTermCompleteConfig,
					                                                attemptInOrder);
		}
		catch (Exception e)
		{
		    //
			// report the parse error back to the client
			//
			String message = e.getMessage();
			// Some exceptions carry no message, so the exception's text form is used instead.
			if (message == null)
			{
				message = e.toString();
			}
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request: " + message);
			// Null tells doGet that the error response has already been sent.
			parameters = null;
		}		
		
		return parameters;
	}	


	/**
	 * Gathers every value of a repeated parameter and splits each on commas, so
	 * channelId=A,B&channelId=C gives A, B, C. An absent parameter gives an empty list, never
	 * null.
	 */
	private Collection<String> getValues(HttpServletRequest request, String key) 
	{
		String[] parameters = request.getParameterValues(key);
		if (parameters == null)
		{
			return Collections.emptyList();
		}
		else
		{
			Collection<String> values = new ArrayList<String>();
			for (String parameter : parameters)
			{
				for (String value : parameter.split(","))
				{
					values.add(value);
				}			
			}
			return values;
		}
	}
	
	
	/**
	 * Watches live data for the first packet of one band at or after a start time. The acquisition
	 * side calls processPacket while the request thread waits on the latch, so the packet field is
	 * volatile and the latch, counted down once, hands it over.
	 */
	final class SinglePacketObserver implements NpPacketObserver
	{
		private final long 	 	  m_startTime;
		private final BandId  	  m_bandId;
		private final CountDownLatch    m_gotAPacket;
		private volatile NPPacket m_packet     = null;

		
		SinglePacketObserver(BandId a_bandId, long aa_startTime)
		{
			m_bandId  		= a_bandId;  
			m_startTime 	= aa_startTime;
			m_gotAPacket    = new CountDownLatch(1);
		}
		
		
		/**
		 * True only if a packet arrived within the wait; an interrupt is treated like a timeout.
		 */
		public boolean waitForPacket(int a_ms)
		{
			try
			{
				return m_gotAPacket.await(a_ms, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		
		
		@Override
		public void processPacket(NPPacket packet)
		{
			// Only the first matching packet is kept; the latch is counted down once and later
			// packets are ignored.
			if (m_packet == null)
			{
				if (packet.getBandId() == m_bandId && packet.getTime() >= m_startTime)
				{
					m_packet = packet;
					m_gotAPacket.countDown();
				}
			}
		}
		
		
		public NPPacket getPacket()
		{
			return m_packet;	
		}
	}
	
	
	/**
	 * Store-search handler that keeps the first packet at or after the start time and marks itself
	 * done once it has one.
	 */
	final class SinglePacketHandler extends AbstractNpPacketHandler 
	{
		private  final long 	  m_startTime;
		private NPPacket   m_packet    = null;
		
		
		SinglePacketHandler(long aa_startTime)
		{
			m_startTime = aa_startTime;
		}
		
		
		protected void processPacket(NPPacket aa_packet)
		{
			if ( m_packet == null)
			{
				if (aa_packet.getTime() >= m_startTime)
			    {
				    m_packet = aa_packet;
				    setDone(true);
				}
			}
		}
		
		
		NPPacket getPacket()
		{
			return m_packet;
		}
	}
	
	
	/**
	 * Missing or non-integer values fall back to the default, so timeout=abc waits 5000 ms.
	 */
	private static int getIntParameter(HttpServletRequest request, String aa_parameterName, int aa_defaultValue)
	{
		int returnValue;
		if (request.getParameter(aa_parameterName) != null)
		{
			try {
				returnValue = Integer.parseInt(request.getParameter(aa_parameterName));						
			} 
			catch (NumberFormatException e)
			{
				returnValue = aa_defaultValue;
			}
		}
		else
		{
			returnValue = aa_defaultValue;
		}
		
		return returnValue;
	}	

	
	private void sendSinglePacket(HttpServletRequest request, HttpServletResponse response, LiveAndHistoricalNpRetrievalParameters parameters) throws IOException
	{
		boolean sendBinary = false;
	    String accept = request.getHeader(HTTP_HEADER_ACCEPT);
	    // The binary NP form is sent only when Accept names the NP media type; otherwise the
	    // packet goes out as Base64 text.
	    if (accept != null && accept.contains(PredefinedTokens.MEDIA_TYPE_NP.toString()))
	    {
		    response.setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
	        sendBinary = true;
	    }
	    else
	    {
		    response.setContentType(HTTP_TYPE_PLAIN_TEXT);
	    }
	    String sessionId = request.getHeader(HTTP_HEADER_SESSION_ID);
	    if (sessionId != null)
	    {
	    	response.setHeader(HTTP_HEADER_SESSION_ID, sessionId);
	    }
	    
	    // The timeout is in milliseconds and the backfill in seconds.
	    int timeToWait = getIntParameter(request, PARAM_TIMEOUT,  SINGLE_DEFAULT_TIMEOUT_MS);
	    int backfill   = getIntParameter(request, PARAM_BACKFILL, SINGLE_DEFAULT_BACKFILL_SEC);
	    SinglePacketObserver observer = null;
	    try
	    {
			// The default store must be a FileStore for this cast to succeed.
			FileStore store = (FileStore)DefaultStoreFinder.get();
			// Only the first channelId is used. A request with none is answered as a bad request.
			if (!parameters.getChannelIds().iterator().hasNext())
			{
			    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad Request: no " + PARAM_CHANNELID);
			    return;
			}
			// An unknown channel id gives a null band, and the method returns without writing a
			// body or an error.
			BandId bandId = store.getBandId(parameters.getChannelIds().iterator().next());
			if (bandId == null)
			{
			    return;
			}
			final long tolerance;
			final long startTime;
		    
		    // Historical requests search [start, start + 500 ms) and live ones search [latest -
		    // backfill, latest), so with a 30 s backfill and a latest time T the window runs from
		    // T - 30 s up to, but not including, T.
		    if (parameters.isHistoricalPackets())
		    {
		    	tolerance = SINGLE_GAP_TOLERANCE_NS;
		        startTime = parameters.getStartTimeNanos();
		    }
		    else	
		    {
		        tolerance = Time.secondsToNanos(backfill);
		        startTime = store.getMostRecentTime(bandId) - tolerance;
		    }
		    
		    // The observer is registered before the store search, so a packet arriving during the
		    // search is still seen.
		    observer = new SinglePacketObserver(bandId, startTime);
		    DataAcquisitionFinder.getDataMonitor().registerAllDataObserver(observer);
	        
	        SinglePacketHandler handler = new SinglePacketHandler(startTime);
	        handler.addBandId(bandId);
	        
            store.getUsingTime(handler, new InclusiveExclusiveTimeRange(startTime, startTime+tolerance), true);
            
            // if we find one in the store, return it, otherwise wait for a live one
            NPPacket packet = handler.getPacket();
            if (packet == null)
            {
                // The live wait happens only when the store gave nothing, and lasts at most
                // timeToWait ms.
                if (observer.waitForPacket(timeToWait))
                {
                    packet = observer.getPacket();
                }
            }
            
            if (packet != null)
            {
                // The packet is serialized into memory first, so the same bytes can go out raw or
                // Base64-encoded.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bos);
                packet.write(out);
                if (sendBinary)
                {
                    response.getOutputStream().write(bos.toByteArray());
                }
                else
                {
                    response.getWriter().append(Base64.encode(bos.toByteArray()));
                }
            }
            else
            {
                // no data available at this time
			    response.sendError(HttpServletResponse.SC_NO_CONTENT);
            }
	    }
	    catch (IOException e)
	    {
	    	// Store I/O failures are logged and answered with 204 and the error text.
	    	Log.error(this, 15, "SinglePacket failed", e);
		    // problem talking to store
		    response.sendError(HttpServletResponse.SC_NO_CONTENT, "Error retrieving data from store: " + e);
	    }
	    finally
	    {
	    	// Runs on every exit, including the early returns; the observer is still null when the
	    	// method leaves before creating it.
	    	if (observer != null)
	    	{
	    		DataAcquisitionFinder.getDataMonitor().removeObserver(observer);
	    	}
	    }	
	}
}
