/*
 * Serves a GET for stored NP packets over past ranges for the channels named in the request's
 * "channels" parameter. One request handler per call carries the response, the parsed channels,
 * the current store, per-channel start and end times and a sent-packet count, and every step reads
 * and updates it. Control runs from parameter setup and channel validation to either the active
 * store alone or each registered retrieval store in turn. From there a per-channel pass checks
 * times and sequence numbers, fills missing bounds from the store, and asks the channel data guru
 * for the packets. Failed checks write a 400 or 410 error, and any exception ends as a 204.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * sends historical NP packets for the channels given in the request.
 */
public class HistoricalNPPacketServlet extends HttpServlet {


	  public HistoricalNPPacketServlet()
	  {
	    super();
	  }


	  

	  /**
	   * sends NP packets from many bands. The bands have to be specified in the request.
	   */
	  public void doGet(HttpServletRequest aRequest, 
			  HttpServletResponse aResponse) {
		  
		  
		  // A fresh handler per request keeps the per-request state (store, count, times) out of
		  // the servlet instance, which the container shares across requests.
		  HistoricalNPPacketsRequestHandler historicalParams = 
			  new HistoricalNPPacketsRequestHandler();
		  
		  getHistoricalPackets(aRequest, aResponse, historicalParams);

	  }	
	 
	  

	  protected void getHistoricalPackets(HttpServletRequest aRequest, 
			 HttpServletResponse aResponse,
			 HistoricalNPPacketsRequestHandler historicalParams) {
		  
		// Any exception from these steps ends as a 204 with no message, including a non-numeric
		// sequence number or an empty list of available ranges further down.
		try {
			setHistoricalParams(aRequest, aResponse, historicalParams);			
			
			// On failure this method returns without writing a response of its own.
			if(!historicalParams.areChannelsValid(true))
				{return;}
			
			// Runs after validation and before the search, whose per-channel loop reads the
			// handler's received channels.
			historicalParams.getChannelsFromURI();			
			
			findAndSendPackets(historicalParams);
			
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
					204, null);
		}
	  }
	  

	  private void setHistoricalParams(HttpServletRequest aRequest, 
			    HttpServletResponse aResponse, HistoricalNPPacketsRequestHandler historicalParams) {
			
			// The count and the store are reset so that the store choice in findAndSendPackets
			// starts fresh; the count later decides between success and a 410 "No packets found!".
			historicalParams.setResponse(aResponse);
			historicalParams.setSentPacketsNumber(0);
			historicalParams.setChannels(aRequest.getParameterValues(CHANNELS_PARAM));
			historicalParams.setStore(null);
		}
	  

	  /**
	   * Returns true only when a pass succeeded and at least one packet was counted as sent. With
	   * an active store only that store is read; otherwise every registered retrieval store is
	   * tried. No active store and an empty registry yields false with nothing written here. A
	   * failed pass returns false because the check that failed has already written its error.
	   */
	  protected boolean findAndSendPackets(HistoricalNPPacketsRequestHandler historicalParams) throws Exception 
	  {
		  historicalParams.setStoreToActiveStore();
		  boolean packetsWereSent = false;
		  boolean success = false;
		  
		  if(historicalParams.getStore() == null &&
				  				historicalParams.isStoreRegistryEmpty())
			  return false;
		  
		  if(historicalParams.getStore() != null)
		  {
			  success = findAndSendPacketsInStore(historicalParams);
			  
			  // Example: success with a count of 3 returns true; success with a count of 0 sends
			  // 410; a failed check returns false without a second message.
			  if(success && historicalParams.getSentPacketsNumber() > 0)
				  return true;
			  else if(success && 
					  historicalParams.getSentPacketsNumber() <= 0)
				  {
				  	ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
				  			410, "No packets found!");
				  }
				
			  return false;
		  }
		  
		  
		       
	       // Here packetsWereSent is true if every visited store passed the checks for all
	       // channels.
	       packetsWereSent = sendPacketsFromEachStore(historicalParams);

	       if(packetsWereSent && historicalParams.getSentPacketsNumber() > 0)
			  return true;
		  else if(packetsWereSent &&
				  historicalParams.getSentPacketsNumber() <= 0)
			  	{
			  		ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
			  				410, "No packets found!");
			  	}
		  
		  return false;

	  } 	
	  
	  
	  /**
	   * Visits every registered retrieval store and points the handler at each one in turn, so the
	   * later steps read that store. The handler is left on the last store visited. A store whose
	   * pass fails a check has written its error, so the visit stops there and returns false,
	   * unless packets of earlier stores were already sent; otherwise returns true if any store was
	   * visited.
	   */
	  private boolean sendPacketsFromEachStore(HistoricalNPPacketsRequestHandler historicalParams) 
		  								throws IOException, Exception
	  {
		  RetrievalStore store = null;
		  boolean success = false;
		  
		  Collection allStores = ApolloServiceLocator.getServiceLocator().getStoreRegistry().getAllRetrievalStores();
	       Iterator iter = allStores.iterator();
	       boolean packetsWereSent = false;

	       while (iter.hasNext())
	       {
	          store = (RetrievalStore) iter.next();
	          historicalParams.setStore(store);
	          
	          // Committed status is read before the pass, so it shows whether earlier stores
	          // already sent output; only in that case is a failed pass in this store passed over
	          // and the loop moves on.
	          boolean committed = historicalParams.getResponse().isCommitted();
	          success = findAndSendPacketsInStore(historicalParams);
	          
	          if(success)
	        	  packetsWereSent = true;
	          else if(!committed)
	        	  return false;
	       }
	       
	       return packetsWereSent;
		  
	  }
	  
	  
	  
	  /**
	   * Runs each received channel against the handler's current store, copying the channel's
	   * times into the handler first because the checks and the bound lookups read them from
	   * there. Returns false at the first channel whose band is unknown or whose times or sequence
	   * numbers fail a check; channels before it have already been sent. Returns true when all
	   * pass, even if no packet was found.
	   */
	  private boolean findAndSendPacketsInStore(HistoricalNPPacketsRequestHandler historicalParams) throws IOException, Exception 
	  {
		  
		  String channel = null;
		 String startSeqNum = null;
		 String endSeqNum = null;
		  String bandId = null;
		  ReceivedChannelForHistoricalPackets receivedChannel = null;
		
		  
		 for (int j = 0; j < historicalParams.getReceivedChannels().size(); j++)
		  {
		    receivedChannel = (ReceivedChannelForHistoricalPackets) historicalParams.getReceivedChannels().get(j);
		   
		    channel = receivedChannel.getChannel();
		    startSeqNum = receivedChannel.getStartSequenceNumber();
		    endSeqNum = receivedChannel.getEndSequenceNumber();
		    
		    
		    historicalParams.setStartTime(receivedChannel.getStartTime());
		    historicalParams.setEndTime(receivedChannel.getEndTime());
		    
		    bandId = historicalParams.getBandIdForChannel(channel);
		    
	   
		    // No error message is written here for an unknown band.
		    if(bandId == null)		   
		    	return false;
		  		   
		    if(!timesAreValid(historicalParams))
		    		return false;		   		   
		   
		    if(!isEndSeqNumGivenWithTime(startSeqNum, endSeqNum, historicalParams))
		    	return false;		    		   
		   
		    receivedChannel.setBandId(bandId);
		    chooseAndSendPackets(receivedChannel, startSeqNum, endSeqNum, historicalParams);
		    // Clearing the sent packet after each channel keeps one channel's last packet from
		    // carrying into the next.
		    historicalParams.setSentPacket(null);
		    
		  }
		 
		 return true;		  
		
	  }
	  
	  
	  /**
	   * Rejects an end sequence number without a start, and any sequence number without the
	   * matching time. Because && binds tighter than ||, the second test has three alternatives:
	   * both numbers with either time missing, an end number with no end time, or a start number
	   * with no start time. Example: start "5", no end number, start time set and no end time
	   * passes.
	   */
	  private boolean isEndSeqNumGivenWithTime(String startSeqNum, String endSeqNum, 
			  					HistoricalNPPacketsRequestHandler historicalParams) 
	  {
		  
		  if(endSeqNum != null && startSeqNum == null)
		  {
			 ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
		    		  400, "End sequence number given without start sequence number!");
			 return false;
		  }
		  else if(endSeqNum != null && startSeqNum != null && 
				  (historicalParams.getStartTime() == null || 
				  historicalParams.getEndTime() == null) ||
				  
				  (endSeqNum != null && historicalParams.getEndTime() == null) || 
				  (startSeqNum != null && historicalParams.getStartTime() == null))
		  {
			  ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
		    		  400, "Sequence number given without time!");
			  return false;
		  }
		
		  
		  return true;
	  }

	  
	  /**
	   * Resolves four bounds, each falling back to the store when the request leaves it out, then
	   * hands them with the store to the channel data guru. Times go in as nanoseconds.
	   */
	  private void chooseAndSendPackets(ReceivedChannelForHistoricalPackets channel, 
			  String startSeqNum, 
			  							String endSeqNum, HistoricalNPPacketsRequestHandler historicalParams) throws IOException, Exception 
	  {
		   BandId aBandId = new BandId(channel.getBandId());
		   String startTime = historicalParams.getStartTime();
		   String endTime = historicalParams.getEndTime();
		   long aStartTimeNanosecs = 0;
		   long anEndTimeNanosecs = 0;
		   int startSequenceNum = 0;
		   int endSequenceNum = Integer.MAX_VALUE;
		   
		   
		   aStartTimeNanosecs = setToValidStartTimeNanosecs(startTime, historicalParams);
		   anEndTimeNanosecs = setToValidEndTimeNanosecs(endTime, historicalParams);
		   startSequenceNum = setToValidStartSeqNum(startSeqNum, aBandId, historicalParams);
		   endSequenceNum = setToValidEndSeqNum(endSeqNum, aBandId, historicalParams);
		   
		    
		   // The delegater is built from the request handler and the band id, and it is what the
		   // data guru receives along with the bounds.
		   NPPacketDelegater handler = 
			   new NPPacketDelegater(historicalParams, aBandId);
		    
		    ChannelDataGuru dataGuru = DataGuruFinder.get();
		    dataGuru.getPackets(handler, startSequenceNum, endSequenceNum, 
		    		aStartTimeNanosecs, anEndTimeNanosecs, historicalParams.getStore());
		    
	  }
	  
	  
	  /**
	   * Without a given end, uses the last sequence number of the last available range for the
	   * band; an empty range list throws and ends as a 204. A non-numeric given value throws
	   * NumberFormatException, which also ends as a 204.
	   */
	  private int setToValidEndSeqNum(String endSeqNum, BandId aBandId, 
			  			HistoricalNPPacketsRequestHandler historicalParams)
	  {
		  int endSequenceNum = Integer.MAX_VALUE;
		  
		  if(endSeqNum != null)
			  endSequenceNum = Integer.parseInt(endSeqNum);
		  else 
		  {		      
			  List packetRangeList = historicalParams.getStore().getAvailableRangesClone(aBandId);	      
			  PacketRange packetRange = (PacketRange) packetRangeList.get(packetRangeList.size() - 1);
			  endSequenceNum = packetRange.getLastSeqNo();
		  }
		  
		  return endSequenceNum;
	  }
	  
	  
  /**
   * Without a given start, uses the first sequence number of the first available range for the
   * band.
   */
  private int setToValidStartSeqNum(String startSeqNum, BandId aBandId, 
		  						HistoricalNPPacketsRequestHandler historicalParams)
  {
	  int startSequenceNum = 0;
	  
	  if(startSeqNum != null)
		  startSequenceNum = Integer.parseInt(startSeqNum);
	  else {
		  
		  PacketRange packetRange = (PacketRange) (historicalParams.getStore().
				    getAvailableRangesClone(aBandId)).get(0);
		  
		  startSequenceNum = packetRange.getFirstSeqNo();
		}
	  
	  return startSequenceNum;
	  
  }
	  
	  
	  /**
	   * A given time is parsed to milliseconds and scaled by 1,000,000, so 1,500 ms becomes
	   * 1,500,000,000 ns; without one, the store's overall available end is used as it is.
	   */
	  private long setToValidEndTimeNanosecs(String endTime, 
			  			HistoricalNPPacketsRequestHandler historicalParams) throws  ParseException
	  {
		  long anEndTime = Integer.MAX_VALUE;;
		  
		  if(endTime == null){
			  
			  anEndTime = historicalParams.getStore().getOverallAvailableTime().getEnd();			  
		  }
		  else
			  // converting to nanoseconds
			anEndTime = historicalParams.getTimeInMillis(endTime)*1000000;
		  
		  return anEndTime;
	  }
	  
	  
	  /**
	   * Follows the same scheme as the end time, falling back to the store's overall available
	   * start.
	   */
	  private long setToValidStartTimeNanosecs(String startTime, 
			HistoricalNPPacketsRequestHandler historicalParams) throws  ParseException
	    {
	   long aStartTime = 0;
	   
	   if(startTime == null)
	   {
		   aStartTime = historicalParams.getStore()
			   	.getOverallAvailableTime().getStart();
	   }
	   else
 		// converting to nanoseconds
			aStartTime = historicalParams.getTimeInMillis(startTime)*1000000;
		  
			  return aStartTime;
	    }
	  
	  /**
	   * Rejects a window that cannot overlap the store: an end time before the store's start, or a
	   * start time after the store's end, compared in nanoseconds. Times that parse to zero or
	   * less skip their check. Example: an end of 2,000 ms is 2,000,000,000 ns, so a store
	   * starting at 3,000,000,000 gives a 400.
	   */
	  private boolean timesAreValid(HistoricalNPPacketsRequestHandler historicalParams) throws StoreException, ParseException
	  {
		  if(historicalParams.getEndTime() != null && 
				  historicalParams.getTimeInMillis(historicalParams.getEndTime()) > 0 &&
					  historicalParams
						  .getStore().getOverallAvailableTime()
						  				.getStart() > 
							  historicalParams.getTimeInMillis(historicalParams.getEndTime())*1000000)
						{
						 ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
									    	400, "Store start " 
									    							+ " time is after the asked end time!");
						 return false;
						}
		  else if(historicalParams.getStartTime() != null && 
				  historicalParams.getTimeInMillis(historicalParams.getStartTime()) > 0 &&
			 				 historicalParams
								 .getStore().getOverallAvailableTime()
								 				.getEnd() < 
								 historicalParams.getTimeInMillis(historicalParams.getStartTime())*1000000)
						{
						ErrorResponse.sendErrorMessage(historicalParams.getResponse(), 
								    	400, "Store end " +  " time is before the asked start time!");
							return false;
						}
		  
		  return true;
	  
	  }
	  
	  
	  
	  /**
	   * Splits one channel spec on ";" with the separators kept as tokens, and reads up to five
	   * fields in order: channel, start sequence number, end sequence number, start time, end
	   * time. The channel is required, otherwise a ParseException is thrown. Each later field is
	   * taken only if a value comes next, and a separator must follow every value read except the
	   * end time.
	   */
	  protected ReceivedChannel parseChannel(String receivedChannel, HistoricalNPPacketsRequestHandler historicalParams) throws Exception
	  {
	    String actualChannel = null;
	    String startTime = null;
	    String endTime = null;
	    String startSeqNum = null;
	    String endSeqNum = null;
		StringTokenizer tokenizer = null;
		ArrayList nextTokens = new ArrayList();
		boolean isStartSeqNum = false;
		boolean isEndSeqNum = false;
		boolean isStartTime = false;
		boolean isEndTime = false;
		    
		    
		tokenizer = new StringTokenizer(receivedChannel, ";", true);
		if (!historicalParams.isNextAValue(tokenizer, nextTokens))
		{
		      throw new ParseException(receivedChannel, 0);
		}
		    
		actualChannel = (String) nextTokens.get(0);
		 historicalParams.nextHasToBeSemicolon(tokenizer);
		    
		isStartSeqNum = historicalParams.isNextAValue(tokenizer, nextTokens);
		   
		if(isStartSeqNum)
		{		    
			startSeqNum = (String) nextTokens.get(0);
			 historicalParams.nextHasToBeSemicolon(tokenizer);		    	
		}
		   
		isEndSeqNum = historicalParams.isNextAValue(tokenizer, nextTokens);
		    
		if(isEndSeqNum)
		{			  
			endSeqNum = (String) nextTokens.get(0);
			 historicalParams.nextHasToBeSemicolon(tokenizer);		    	
		}
		   			   
		isStartTime = historicalParams.isNextAValue(tokenizer, nextTokens);
		    
		if(isStartTime)
		{			   
			startTime = (String) nextTokens.get(0);		   
			 historicalParams.nextHasToBeSemicolon(tokenizer);		    	
		}
		    
		isEndTime = historicalParams.isNextAValue(tokenizer, nextTokens);
		    
		if(isEndTime)
			endTime = (String) nextTokens.get(0);	   
		    
		return new ReceivedChannelForHistoricalPackets(actualChannel, 
				    		startSeqNum, endSeqNum, startTime, endTime);	    
	  }
	  
	  private static final String CHANNELS_PARAM = "channels";


}
