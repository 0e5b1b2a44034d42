/*
 * Base for the availability request handlers: it reads request parameters into handler state,
 * checks them, and writes either NP packets or error responses through ErrorResponse. Time
 * parameters are folded into one start and one end nanosecond value, channel parameters are parsed
 * into ReceivedChannel entries, and band or channel lists are stored for subclasses. Validation
 * methods such as areChannelsValid and areStartAndEndTimesValid send a 400 or 500 error themselves
 * and return false or null, so callers must stop rather than write a second response. All of this
 * state lives in instance fields, so one instance carries one request's values.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.GeneralRequestHandler;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.licence.LicenceFinder;
import ca.syberia.packet.np.core.NPPacket;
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

public abstract class RequestHandler extends GeneralRequestHandler{

    public static final String START_TIME_PARAM="startTime";
    
	public static final String END_TIME_PARAM="endTime";
    
    public static final String START_MILLIS_PARAM="startMillis";
    
	public static final String END_MILLIS_PARAM="endMillis";
	
	public static final String START_NANOS_PARAM="startNanos";
    
	public static final String END_NANOS_PARAM="endNanos";
	
	public static final String BANDID_PARAM="bandId";
	
	public static final String CHANNEL_PARAM="channel";

	/**
	 * Nanoseconds per millisecond; millisecond inputs are multiplied by it, so 1500 ms becomes
	 * 1,500,000,000 ns.
	 */
	private static final int NS_PER_MS=1000000;
	
	/**
	 * Long.MAX_VALUE marks a start time that no parameter has set; areStartAndEndTimesValid tests
	 * for it.
	 */
	private long m_startTimeNanos=Long.MAX_VALUE;

	/**
	 * Long.MIN_VALUE likewise marks an end time that no parameter has set.
	 */
	private long m_endTimeNanos=Long.MIN_VALUE;
	
	private RetrievalStore m_store;
	
    private String[] m_channels;
    
    private String[] m_bands;
    
    private NPPacket m_sentPacket;
    
    /**
     * ReceivedChannel entries built by getChannelsFromURI, one per channel parameter, in request
     * order.
     */
    private ArrayList m_receivedChannels;

    /**
     * Counts packets recorded through setSentPacketAndPacketNumber, starting at zero.
     */
    private int m_sentPacketsNumber=0;
    
    public  RequestHandler(){
    	m_receivedChannels=new ArrayList();
    }

    public  RequestHandler(HttpServletRequest request, HttpServletResponse response){
    	super(request, response);    	
    	m_receivedChannels=new ArrayList();
    }    

    /**
     * Records the latest packet and raises the counter by one, so after three calls
     * getSentPacketsNumber returns 3 and getSentPacket returns the third packet.
     */
    protected void setSentPacketAndPacketNumber(NPPacket latestPacket){
     	setSentPacket(latestPacket);
     	setSentPacketsNumber(m_sentPacketsNumber+1);
    }   
    
	public void setSentPacket(NPPacket packet){
    	m_sentPacket=packet;
    }

 	public int getSentPacketsNumber(){
  		return m_sentPacketsNumber;
    }
     
	protected String getBandIdForChannel(String channel)
									throws StoreException{										
		// Loads the channel string as a field and asks a fresh helper for its band.
		BandId id=getHelper().getBandIdFromChannel(NmxFieldFactory.load(channel));
		if (id==null){
 		   // The 400 response is already written here, so a null return tells the caller to send
 		   // nothing further.
 		   ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, 
		   		new StringBuffer().append("Cannot find band for channel:").append(channel). toString());		
			return null;		
		}
		else {
			return id.toString();
		}
    }	
	
	/**
	 * Parses an ISO 8601 time without a zone into milliseconds; malformed text raises
	 * ParseException.
	 */
	public long getTimeInMillis(String time)
					throws ParseException
	{		
 		DateFormatter formatter=DateFormats.getISO8601NoZone();
 		return formatter.parseToMillis(time);
	}
	
	/**
	 * Returns the default store, or returns null after sending a 500 response when the finder
	 * returns null or throws NoStoreException; callers must check for null.
	 */
	protected RetrievalStore getValidStore(HttpServletResponse aResponse) throws Exception {	
 		RetrievalStore store=null;
		try
		{
			store=DefaultStoreFinder.get();
			if (store!=null)
				return store;
			else{
 		 	   ErrorResponse.sendErrorMessage(aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NoStoreException!");
			 	return null;
			}
		}
		catch (NoStoreException e)
		{	
 	 	   ErrorResponse.sendErrorMessage(aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NoStoreException!");
 	 	   return null;
	  	} 
	}
 	
	public  DataAvailabilityHelperImpl getHelper() {
	 
		// A new helper is created on every call, so no helper state carries over between calls.
		return new DataAvailabilityHelperImpl();		
	}
	
    protected void sendPacket(NPPacket packet) 
    						throws IOException, Exception {

  		// The content type is set before the output stream is obtained and written, because
  		// response headers can no longer change once the body has started.
  		getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
  		OutputStream stream = (OutputStream)getResponse().getOutputStream();
  		DataOutputStream npStream=new DataOutputStream(stream);  
  		packet.write(npStream);
  		// Flushes the data stream so that buffered packet bytes reach the response; the stream is
  		// not closed here.
  		npStream.flush();
	}
	
	/**
	 * Returns false when no channel parameters were stored, and sends a 400 only if sendMessage is
	 * true, so callers can check channels and bands quietly before reporting.
	 */
	protected boolean areChannelsValid(boolean sendMessage){
		if (m_channels==null || m_channels.length==0){
			if (sendMessage){
	 	 	   ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Channels not specified!");						
	 		 }
			return false;
		}else{
			return true;			
		}	
	}
	
	/**
	 * Same check for bands, with the same quiet mode when sendMessage is false.
	 */
	protected boolean areBandsValid(boolean sendMessage){
		if (m_bands==null || m_bands.length==0){
			if (sendMessage){
	 	 	   ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Bands not specified!");						
	 		 }
			return false;
		}else{
			return true;			
		}	
	}
	
	/**
	 * Requires m_channels to be non-null, which areChannelsValid checks; the list is cleared first
	 * so a repeated call does not duplicate entries.
	 */
	protected void getChannelsFromURI() throws Exception{
		ReceivedChannel receivedChannel;
		getReceivedChannels().clear();	
		for (int i=0;i<m_channels.length;i++){
			receivedChannel=parseChannel(m_channels[i]);	
			m_receivedChannels.add(receivedChannel);
  		}
	}
	
  	/**
  	 * Parses one channel parameter of the form channel;sequence;time, where the last two fields
  	 * are optional. The tokenizer returns semicolons as tokens, so "A;5;T" yields A, 5 and T,
  	 * "A;;T" yields A, no sequence and T, while "A" and "A;5" throw because a semicolon must
  	 * follow the channel and any sequence number.
  	 */
  	protected ReceivedChannel parseChannel(String channel) throws Exception{
  		
  		String actualChannel=null;
		String startTime=null;
  		String startSeqNum=null;
		boolean isStartSeqNum=false;
		boolean isStartTime=false;
  		StringTokenizer tokenizer=null;
  		  		
  		ArrayList nextTokens=new ArrayList();
  		
  		tokenizer=new StringTokenizer(channel,";",true);
  		
     	// The channel name is mandatory; input that starts with a semicolon, or is empty, fails
     	// here.
     	if (!isNextAValue(tokenizer,nextTokens))
 			throw new ParseException("a value",0);
		
  		actualChannel=(String) nextTokens.get(0);
  		
  		nextHasToBeSemicolon(tokenizer);
  		
  		// A lone value after the channel counts as a sequence number, so "A;T" throws, and a time
  		// without a sequence needs the empty slot, as in "A;;T".
  		isStartSeqNum=isNextAValue(tokenizer,nextTokens);
   		
  		if (isStartSeqNum){
  			startSeqNum=(String)nextTokens.get(0);
  			nextHasToBeSemicolon(tokenizer);	
  		}

 		// When the sequence slot was empty, the read above already consumed its closing semicolon,
 		// so this read always lands on the time field.
 		isStartTime=isNextAValue(tokenizer,nextTokens);

 		if (isStartTime){
  			startTime=(String)nextTokens.get(0);
  		}
  		 			
  		return new ReceivedChannel(actualChannel,startSeqNum,startTime);
  	}
  	
 
	/**
	 * Consumes one token; a non-separator value is inserted at index 0 of theNext, so callers read
	 * the newest value with get(0). A semicolon or an exhausted tokenizer returns false, and a
	 * semicolon is consumed either way.
	 */
	protected boolean isNextAValue(StringTokenizer tokenizer, ArrayList theNext) {
		String next;
		if (tokenizer.hasMoreTokens()){
			next=tokenizer.nextToken();
   			if (next.equals(";")){
 				return false;
   			}	
 			else{
 				if (next.length()>0){
 					theNext.add(0,next); 	
 			    	return true;
   				}
 				else{
 					return false;
 				}
 			}
 		}
 		 else{
  			return false;
 		}
 	}
		
  	/**
  	 * Consumes one token and throws a plain Exception unless it is a semicolon, including when no
  	 * tokens remain; it never returns false.
  	 */
  	protected boolean nextHasToBeSemicolon(StringTokenizer tokenizer) throws Exception{
		String next;
		if (tokenizer.hasMoreTokens()){
			next=tokenizer.nextToken();
   			if (next.equals(";")){
 				return true;
   			}	
 			else{
				throw new Exception();
 			}
 		}
 		 else{
  			throw new Exception();
 		}
 	}
 
    /**
     * Uses the registry's active store; when there is none, only a warning is logged and the
     * current store is left unchanged.
     */
    protected void setStoreToActiveStore(){				
		try{
 			setStore(StoreRegistryFinder.get().getActiveRetrievalStore());				 		
		}catch(NoStoreException e){
			Log.warning(this,1," There is no active retrieval store! ");
  		}
    }
    
    /**
     * Sends a 500 and returns true when the registry lists no retrieval stores.
     */
    protected boolean isStoreRegistryEmpty(){
		Collection allStores=StoreRegistryFinder.get().getAllRetrievalStores();
		if (allStores.size()==0){
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
     				"There are no stores in the registry!");	
     		  		return true;
 		}
   		return false;
    }
    
	public RetrievalStore getStore() {
		return m_store;
	}

	public void setStore(RetrievalStore aStore) {
		m_store = aStore;
	}

	public String[] getChannels() {
		return m_channels;
	}

	public void setChannels(String[] s) {
		m_channels = s;
	}

	public ArrayList getReceivedChannels() {
		return m_receivedChannels;
	}

	public void setReceivedChannels(ArrayList theReceivedChannels) {
		m_receivedChannels = theReceivedChannels;
	}

	public NPPacket getSentPacket() {
		return m_sentPacket;
	}
    
	public void setSentPacketsNumber(int packetsNumber){
  		m_sentPacketsNumber=packetsNumber;
    }

	/**
	 * Order matters: string times are applied first, then milliseconds, then nanoseconds, so when
	 * several forms are sent the later form wins. For example, startTime together with
	 * startMillis=2000 gives a start of 2,000,000,000 ns.
	 */
	public void setStartAndEndTimes(HttpServletRequest  request) throws ParseException {
 	
 		setTimesWhenStringParameters(request);
		
		setTimesWhenMillisParameters(request);

		setTimesWhenNanosParameters(request);
	}	
	

	/**
	 * Only checks that both ends were set by some parameter; it does not compare start with end.
	 */
	protected boolean areStartAndEndTimesValid() throws Exception {
 		if (getStartTimeNanos()==Long.MAX_VALUE || getEndTimeNanos()==Long.MIN_VALUE){
			ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Requested times are invalid!");
  			return false;
		}
		return true;
	}

	private void setTimesWhenNanosParameters(HttpServletRequest request) {
		if (request.getParameter(RequestHandler.START_NANOS_PARAM)!=null){
			// A non-numeric value throws NumberFormatException, which is not a ParseException.
			setStartTimeNanos(Long.parseLong(request.getParameter(RequestHandler.START_NANOS_PARAM)));
  		}
 		if (request.getParameter(RequestHandler.END_NANOS_PARAM)!=null){
			setEndTimeNanos(Long.parseLong(request.getParameter(RequestHandler.END_NANOS_PARAM)));
  		}
	}

	private void setTimesWhenMillisParameters(HttpServletRequest request) {
		if (request.getParameter(RequestHandler.START_MILLIS_PARAM)!=null){
			setStartTimeNanos(Long.parseLong(request.getParameter(RequestHandler.START_MILLIS_PARAM))*NS_PER_MS);
  		}
 		if (request.getParameter(RequestHandler.END_MILLIS_PARAM)!=null){
			setEndTimeNanos(Long.parseLong(request.getParameter(RequestHandler.END_MILLIS_PARAM))*NS_PER_MS);
  		}
	}

	private void setTimesWhenStringParameters(HttpServletRequest request) throws ParseException {
		if (request.getParameter(RequestHandler.START_TIME_PARAM)!=null){
 			setStartTimeNanos(parseTimeToNanos(request.getParameter(RequestHandler.START_TIME_PARAM)));
  		}
 		if (request.getParameter(RequestHandler.END_TIME_PARAM)!=null){
 			setEndTimeNanos(parseTimeToNanos(request.getParameter(RequestHandler.END_TIME_PARAM)));
  		}
	}

 	/**
 	 * Returns 0 for a null time instead of failing; otherwise the parsed milliseconds are
 	 * converted with Time.millisToNanos.
 	 */
 	protected long parseTimeToNanos(String time)
					throws ParseException
	{		
		DateFormatter formatter=DateFormats.getISO8601NoZone();
 		long fromTime = 0;
 		if (time != null) {
 			fromTime = Time.millisToNanos(formatter.parseToMillis(time));
  		}
		return fromTime;
	}
	/**
	 * A null end defaults to the helper's tomorrow time in nanoseconds; a given end is parsed and
	 * multiplied by NS_PER_MS.
	 */
	protected long formatEndTimeToNanoSecs(String end)throws ParseException{		
		DateFormatter formatter=DateFormats.getISO8601NoZone();				
        long tillTime=getHelper().getTomorrowsTimeNanosecs();
       	if (end != null){		    	
  			tillTime =formatter.parseToMillis(end)*NS_PER_MS;
       	}   	
        return tillTime;    
    }

    public String[] getBands() {
		return m_bands;
	}

	/**
	 * With debug logging on, each band is logged with the second Log.debug argument rising from 4.
	 */
	public void setBands(String[] bands) {
		m_bands = bands;
		if(Log.isDebug() && m_bands!=null){
			Log.debug(this,3,"Parameter sent in request: bands.");
			for (int i=0; i<m_bands.length; i++){
				Log.debug(this,(3+(i+1)),m_bands[i]);
			}
		}
	}
	

 	/**
 	 * Bands take precedence: channel parameters are read only when no bandId parameter is present,
 	 * and when neither is sent both arrays keep their earlier values.
 	 */
 	public void setBandsOrChannels(HttpServletRequest  request) {
		String [] bands=request.getParameterValues(RequestHandler.BANDID_PARAM);
		if (bands!=null && bands.length>0){
 			setBands(bands);
 		}else{
			String [] channels=request.getParameterValues(RequestHandler.CHANNEL_PARAM);
			if (channels!=null && channels.length>0){
	 			setChannels(channels);
	 		}
		}
	}
	
	/**
	 * Returns the address of the local host, not of the client.
	 */
	protected String getIpAddress() throws UnknownHostException{
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Returns true only when the licence does not enable the multiple-stores feature.
	 */
	protected boolean isThereAnActiveStore() {
		if (!LicenceFinder.get().isFeatureEnabled("http://nmx.ca/05/features/store/allowMultiple"))
			return true;
		else
			return false;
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
