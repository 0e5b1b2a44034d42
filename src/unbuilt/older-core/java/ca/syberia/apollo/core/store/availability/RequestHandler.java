/*
 * Base class for HTTP handlers that answer store availability requests. It reads band, channel,
 * time and return-format parameters from a servlet request into per-instance fields and checks
 * them. It then writes results to the stored HttpServletResponse, either as an RDF bundle in
 * Turtle or binary form, or as an NP packet. Most checks send a 400 or 500 through ErrorResponse
 * and then return false or null, so a caller must stop at that point because the response already
 * holds the error. Times are kept as nanoseconds, and sentinel values mark a bound that was never
 * set.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RequestHandler
{
	
	/**
	 * The three accepted return-format names, compared ignoring case; TURTLE is also the default
	 * when the request gives none.
	 */
	private static final String TURTLE = "turtle";
	private static final String BRDF = "BRDF";
	private static final String JAVASCRIPT_BRDF = "javaScriptBRDF";
	
	/**
	 * Names of the time-range request parameters: ISO 8601 text without a zone, milliseconds, or
	 * nanoseconds. setStartAndEndTimes reads all three pairs.
	 */
	public static final  String START_TIME_PARAM = "startTime";
	public static final  String END_TIME_PARAM = "endTime";
	public static final String START_MILLIS_PARAM = "startMillis";
	public static final String END_MILLIS_PARAM = "endMillis";
	public static final String START_NANOS_PARAM = "startNanos";
	public static final String END_NANOS_PARAM = "endNanos";
	
	public static final String BANDID_PARAM = "bandId";
	public static final String CHANNEL_PARAM = "channel";
	
	/**
	 * Nanoseconds per millisecond. Its products are computed as long because the other operand is
	 * a parsed long.
	 */
	private static final int NS_PER_MS = 1000*1000;
	
	/**
	 * Sentinels: start stays Long.MAX_VALUE and end stays Long.MIN_VALUE until a time parameter
	 * sets them, which is how areStartAndEndTimesValid finds a missing bound.
	 */
	private long m_startTimeNanos = Long.MAX_VALUE;
	private long m_endTimeNanos = Long.MIN_VALUE;
	
	private String m_returnFormat;
	/**
	 * Counts packets recorded through setSentPacketAndPacketNumber, starting at zero for each
	 * handler instance.
	 */
	private int m_sentPacketsNumber = 0;
	private RetrievalStore m_store;
	private String [] m_channels;
	private String [] m_bands;
	
	/**
	 * Destination of every error message and written result, so it must be set before any checking
	 * or writing method runs.
	 */
	private HttpServletResponse m_response;
	
	private NPPacket m_sentPacket;
	/**
	 * Filled by getChannelsFromURI with one ReceivedChannel per entry of m_channels, in the same
	 * order.
	 */
	private ArrayList m_receivedChannels = new ArrayList();
	
	
	/**
	 * Records the latest packet and adds one to the counter, so three calls on a new handler leave
	 * getSentPacketsNumber at 3.
	 */
	protected void setSentPacketAndPacketNumber(final NPPacket latestPacket)
	{
		setSentPacket(latestPacket);
		setSentPacketsNumber(m_sentPacketsNumber + 1);				
	}
	
	public void setSentPacket(final NPPacket packet)
	{
		m_sentPacket = packet;
	}
	
	public int getSentPacketsNumber()
	{
		return m_sentPacketsNumber;
	}
	
	/**
	 * Loads the channel text as a field and asks a fresh helper for its band. When there is no
	 * match it sends a 400 and returns null, so a null result means the response already carries
	 * the error.
	 */
	protected String getBandIdForChannel(final String channel) throws StoreException
	{
		BandId id = getHelper().getBandIdFromChannel(NmxFieldFactory.load(channel));
		if (id == null)
		{
			ErrorResponse.sendErrorMessage(m_response, HttpServletResponse.SC_BAD_REQUEST, "Cannot find band for channel:"+channel);
			return null;
		}
		else
		{
			return id.toString();
		}
	}
	
	/**
	 * Returns milliseconds, whereas the time fields and parseTimeToNanos work in nanoseconds.
	 */
	public long getTimeInMillis(final String time) throws ParseException
	{
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		return formatter.parseToMillis(time);
	}
	
	/**
	 * Turtle is written straight to the response stream. Every other format name goes through the
	 * binary writer, which produces one byte array that is written at once; BRDF and
	 * javaScriptBRDF differ only in the content type set. Returns true whenever nothing is thrown.
	 */
	protected boolean writeResponseIntoFormatAndSend(final MetaBundle bundle, 
													 final String responseFormat
													 ) throws IOException, Exception
	{
		TurtleWriter turtleWriter = null;
		DataOutputStream out = null;
		OutputStream stream = null;
		
		stream = getResponse().getOutputStream();
		out = new DataOutputStream(stream);		
		if(responseFormat.equalsIgnoreCase(TURTLE))
		{
			getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_TURTLE.getString());
			turtleWriter = new TurtleWriter();
			turtleWriter.write(bundle, out);
		}
		else
		{
			if(responseFormat.equalsIgnoreCase(BRDF))
			{
				getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString());
			}
			else if (responseFormat.equalsIgnoreCase(JAVASCRIPT_BRDF))
			{
				getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF.getString());
			}
			BinaryRdfBlockWriter brdfWriter = new BinaryRdfBlockWriter();
			byte [] triplesBytes;
			triplesBytes = brdfWriter.write(bundle);
			out.write(triplesBytes);			
		}
		// Pushes the written bytes through to the servlet stream before returning.
		out.flush();		
		return true;
	}
	
	/**
	 * Requires m_returnFormat to be non-null; validReturnFormat only calls this after replacing
	 * null with TURTLE.
	 */
	protected boolean isNotValidFormat()
	{
		return !m_returnFormat.equalsIgnoreCase(TURTLE) && !m_returnFormat.equalsIgnoreCase(BRDF) 
			   && !m_returnFormat.equalsIgnoreCase(JAVASCRIPT_BRDF);
	}
	
	/**
	 * Returns the default store. It returns null after sending a 500 in two cases: when the finder
	 * returns null and when it throws NoStoreException. A null result therefore means the response
	 * already carries the error.
	 */
	protected RetrievalStore getValidStore(final HttpServletResponse aResponse) throws Exception
	{
		RetrievalStore store = null;
		try 
		{
			store = DefaultStoreFinder.get();
			if (store != null) 
			{
			   return store;
			} 
			else 
			{
				ErrorResponse.sendErrorMessage(aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NoStoreException!");
			}
		} 
		catch (NoStoreException e) {
			ErrorResponse.sendErrorMessage(aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NoStoreException!");
		}
		return null;
	}
	
	protected void sendPacket(final NPPacket packet) throws IOException, Exception
	{
		// The NP media type is set before any byte is written to the stream.
		getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
		OutputStream stream = getResponse().getOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);
		
		packet.write(dataStream);
		dataStream.flush();
	}
	
	/**
	 * False when no channel values were given, meaning a null or empty array. sendMessage chooses
	 * whether a 400 is also sent, so a caller can test channels quietly and fall back to bands.
	 */
	protected boolean areChannelsValid(final boolean sendMessage)
	{
		if ((m_channels == null) || (m_channels.length == 0)) 
		{
			if (sendMessage)
			{
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Channels not specified!");
			}
			return false;
		} 
		return true;
	}
	
	/**
	 * Same rule as areChannelsValid, applied to the band IDs.
	 */
	protected boolean areBandsValid(final boolean sendMessage)
	{
		if ((m_bands == null) || (m_bands.length == 0)) 
		{
			if (sendMessage)
			{
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Bands not specified!");
			}
			return false;
		} 
		return true;
	}
	
	/**
	 * Precondition: m_channels is non-null, which areChannelsValid checks. The list is cleared
	 * first so repeated calls don't add duplicate entries.
	 */
	protected void getChannelsFromURI() throws Exception
	{								
		ReceivedChannel receivedChannel;
		getReceivedChannels().clear();
		for (int i=0;i<m_channels.length;i++)
		{
			receivedChannel = parseChannel(m_channels[i]);
			m_receivedChannels.add(receivedChannel);			
		}
	}	
	
	/**
	 * Accepts "channel;seq;time", "channel;;time" or "channel;". For example, "c1;42;T" gives (c1,
	 * 42, T). "c1;;T" gives (c1, null, T) because isNextAValue consumes the second semicolon and
	 * returns false. "c1;" gives (c1, null, null). A bare "c1", or a sequence number with nothing
	 * after it, makes nextHasToBeSemicolon throw.
	 */
	protected ReceivedChannel parseChannel(final String channel) throws Exception
	{
		String actualChannel = null;
		String startTime = null;
		String startSeqNum= null;
		StringTokenizer tokenizer = null;
		ArrayList nextTokens = new ArrayList();
		boolean isStartSeqNum;
		boolean isStartTime;
		
		// Delimiters are returned as tokens so an empty field between two semicolons can be told
		// apart from a value.
		tokenizer = new StringTokenizer(channel, ";", true);
		if(!isNextAValue(tokenizer, nextTokens))
		{
			throw new ParseException("a value",0);
		}
		actualChannel = (String)nextTokens.get(0);
		
		nextHasToBeSemicolon(tokenizer);		
		isStartSeqNum = isNextAValue(tokenizer, nextTokens);
		if(isStartSeqNum)
		{
			startSeqNum = (String)nextTokens.get(0);
			nextHasToBeSemicolon(tokenizer);			
		}		
		isStartTime = isNextAValue(tokenizer, nextTokens);
		if(isStartTime)
		{
			startTime = (String)nextTokens.get(0);
		}				
		return new  ReceivedChannel(actualChannel, startSeqNum, startTime);
	}
	
	/**
	 * Consumes one token. A semicolon, or no token left, yields false. Otherwise the value is
	 * inserted at index 0 of theNext, so get(0) always returns the newest value even though
	 * earlier ones stay in the list.
	 */
	protected boolean isNextAValue(final StringTokenizer tokenizer, final ArrayList theNext)
	{
		String next;
		if (tokenizer.hasMoreTokens())
		{
			next = tokenizer.nextToken();
			if (next.equals(";"))
			{
				return false;
			}
			else if(next.length()>0)
			{
				theNext.add(0,next);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Consumes one token and returns true only if it is a semicolon. Any other token, or the end
	 * of input, throws a plain Exception that parseChannel passes on.
	 */
	protected boolean nextHasToBeSemicolon(final StringTokenizer tokenizer) throws Exception
	{
		String next;		
		if (tokenizer.hasMoreTokens())
		{
			next = tokenizer.nextToken();
			if (next.equals(";"))
			{
				return true;
			}
			else
			{
				throw new Exception();
			}				
		}
		throw new Exception();
	}
	
	/**
	 * On NoStoreException only a warning is logged and the current store is kept.
	 */
	protected void setStoreToActiveStore()
	{
		try 
		{		
			setStore(StoreRegistryFinder.get().getActiveRetrievalStore());
		} 
		catch (NoStoreException e) {
			Log.warning(this, 1, " There is no active retrieval store! ");
		}		
	}
	
	/**
	 * Returns true after sending a 500 when the registry holds no retrieval stores.
	 */
	protected boolean isStoreRegistryEmpty()
	{
		Collection allStores = StoreRegistryFinder.get().getAllRetrievalStores();
		if(allStores.size() == 0)
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "There are no stores in the registry!");
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns the response.
	 */
	public HttpServletResponse getResponse() 
	{
		return m_response;
	}

	/**
	 * @param aResponse: aResponse to set.
	 */
	public void setResponse(final HttpServletResponse aResponse) 
	{
		m_response = aResponse;
	}

	/**
	 * @return Returns the store.
	 */
	public RetrievalStore getStore() 
	{
		return m_store;
	}

	/**
	 * @param aStore: aStore to set.
	 */
	public void setStore(final RetrievalStore aStore) 
	{
		m_store = aStore;
	}

	/**
	 * @return Returns the channels.
	 */
	public String[] getChannels() 
	{
		return m_channels;
	}

	/**
	 * @param channels: channels to set.
	 */
	public void setChannels(final String[] channels) 
	{
		m_channels = channels;
	}

	/**
	 * @return Returns the receivedChannels.
	 */
	public ArrayList getReceivedChannels() {
		return m_receivedChannels;
	}

	/**
	 * @param theReceivedChannels
	 */
	public void setReceivedChannels(final ArrayList theReceivedChannels) 
	{
		this.m_receivedChannels = theReceivedChannels;
	}

	/**
	 * @return Returns the sentPacket.
	 */
	public NPPacket getSentPacket() {
		return m_sentPacket;
	}
	/**
	 * @param packetsNumber
	 */
	public void setSentPacketsNumber(int packetsNumber) {
		this.m_sentPacketsNumber = packetsNumber;
	}
	/**
	 * @return Returns the returnFormat.
	 */
	public String getReturnFormat() {
		return m_returnFormat;
	}

	/**
	 * @param format
	 */
	public void setReturnFormat(final String format) 
	{
		m_returnFormat = format;
		if(Log.isDebug() && m_returnFormat != null)
		{
			Log.debug(this, 2, "Parameter sent in request: return format."+m_returnFormat);
		}
	}

	/**
	 * @param request
	 * @throws ParseException
	 */
	public void setStartAndEndTimes(final HttpServletRequest request) throws ParseException 
	{
		// Order matters: text times, then milliseconds, then nanoseconds, each overwriting the
		// value before it. A request that sends both startTime and startNanos therefore ends up
		// with the nanos value. Non-numeric millis or nanos throw NumberFormatException.
		setTimesWhenStringParameters(request);
		setTimesWhenMillisParameters(request);	
		setTimesWhenNanosParameters(request);
	}

	/**
	 * Both bounds must have been set by some parameter; a missing one keeps its sentinel and
	 * produces a 400.
	 */
	protected boolean areStartAndEndTimesValid() throws Exception
	{
		if(getStartTimeNanos() == Long.MAX_VALUE || getEndTimeNanos() == Long.MIN_VALUE)
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Requested times are invalid!");
			return false;
		}
		return true;
	}

	private void setTimesWhenNanosParameters(final HttpServletRequest request) 
	{
		if (request.getParameter(START_NANOS_PARAM) != null)
		{
			setStartTimeNanos( Long.parseLong( request.getParameter(START_NANOS_PARAM) ) );
		}
		if (request.getParameter(END_NANOS_PARAM) != null)
		{
			setEndTimeNanos( Long.parseLong( request.getParameter(END_NANOS_PARAM) ) );
		}
	}

	private void setTimesWhenMillisParameters(final HttpServletRequest request) 
	{
		if (request.getParameter(START_MILLIS_PARAM) != null)
		{
			// Example: startMillis=1500 gives 1500 * 1,000,000 = 1,500,000,000 ns.
			setStartTimeNanos( Long.parseLong( request.getParameter(START_MILLIS_PARAM) ) *NS_PER_MS);
		}
		if (request.getParameter(END_MILLIS_PARAM) != null)
		{
			setEndTimeNanos( Long.parseLong( request.getParameter(END_MILLIS_PARAM) ) *NS_PER_MS);
		}
	}

	private void setTimesWhenStringParameters(final HttpServletRequest request)
			throws ParseException 
	{
		if (request.getParameter(START_TIME_PARAM) != null)
		{
			setStartTimeNanos( parseTimeToNanos(request.getParameter(START_TIME_PARAM)) );
		}
		if (request.getParameter(END_TIME_PARAM) != null)
		{
			setEndTimeNanos( parseTimeToNanos(request.getParameter(END_TIME_PARAM)) );
		}
	}

	/**
	 * @param time
	 * @return Long
	 * @throws ParseException
	 */
	protected long parseTimeToNanos(final String time) throws ParseException 
	{
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		long fromTime = 0l;

		// A null time yields 0 instead of a parsed value.
		if (time != null)
		{
		   fromTime = Time.millisToNanos(formatter.parseToMillis(time));
		}
		
		return fromTime;
	}
	
	protected long formatEndTimeToNanoSecs(final String end) throws ParseException
	{
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		// With no end given, the helper's value for tomorrow is used; a given end is parsed and
		// scaled by NS_PER_MS.
		long tillTime = getHelper().getTomorrowsTimeNanosecs();

		if (end != null)
		{
		   tillTime = formatter.parseToMillis(end) * NS_PER_MS;
		}

		return tillTime;
	}

	/**
	 * @return Returns a new data availability helper.
	 */
	public DataAvailabilityHelperImpl getHelper() {
		// Creates a new helper on every call, so no helper state carries between calls.
		return new DataAvailabilityHelperImpl();
	}

	/**
	 * @return Returns the bands.
	 */
	public String[] getBands() {
		return m_bands;
	}

	/**
	 * @param bands
	 */
	public void setBands(final String[] bands) 
	{
		m_bands = bands;

		if(Log.isDebug() && m_bands != null)
		{
			Log.debug(this, 3, "Parameter sent in request: bands.");
			for (int i=0;i<m_bands.length;i++)
			{
				Log.debug(this, i + 4, m_bands[i]);
			}
		}
	}

	/**
	 * @param request
	 */
	public void setBandsOrChannels(final HttpServletRequest request) 
	{
		// Band IDs take precedence: channel values are read only when there are no bandId values.
		// With neither, both fields keep their earlier values, which are null on a new handler.
		String[] bands = request.getParameterValues(BANDID_PARAM);

		if (bands != null && bands.length>0)
		{
			setBands(bands);
		}
		else
		{
			String[] channels = request.getParameterValues(CHANNEL_PARAM);

			if(channels != null && channels.length>0)
			{
				setChannels(channels);
			} 
		}
	}
	
	/**
	 * A missing format defaults to TURTLE and passes; an unknown one sends a 400 and returns
	 * false.
	 */
	public boolean validReturnFormat() throws Exception
	{	
		if(getReturnFormat() == null)
		{
			setReturnFormat(TURTLE);
		} 
		else if(isNotValidFormat())
		{
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Wrong returnFormat!");
			return false;
		}
		return true;
	}

	protected String getIpAddress() throws UnknownHostException 
	{
		// Address of the local host the server runs on, not the client's address.
		InetAddress thisIp= InetAddress.getLocalHost();
		String ipAddress = thisIp.getHostAddress();  		  		
		return ipAddress;
	}

	protected boolean isThereAnActiveStore()
    {
		// The method returns true exactly when the licence does not enable the multiple-stores
		// feature.
		boolean multipleStoresEnabled = LicenceFinder.get().isFeatureEnabled( "http://nmx.ca/05/features/store/allowMultiple" );
		return !multipleStoresEnabled;
    }
	
	protected long getStartTimeNanos() {
		return m_startTimeNanos;
	}

	protected void setStartTimeNanos(long timeNanos) {
		m_startTimeNanos = timeNanos;
	}

	protected long getEndTimeNanos() {
		return m_endTimeNanos;
	}

	protected void setEndTimeNanos(long timeNanos) {
		m_endTimeNanos = timeNanos;
	}
}
