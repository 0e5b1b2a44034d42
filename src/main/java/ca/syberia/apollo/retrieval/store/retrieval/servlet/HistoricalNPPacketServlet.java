package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.availability.NPPacketDelegater;
import ca.syberia.field.BandId;
import ca.syberia.range.PacketRange;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives a group of channels and sends back the historical NP packets stored for each of them.
 */
public class HistoricalNPPacketServlet extends AbstractRetrievalServlet<HistoricalNPPacketsRequestHandler> {

    //~ Static fields/initializers -------------------------------------------------------------------------------------
    private static final String MESSAGE_NO_PACKETS_FOUND = "No packets found";

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected HistoricalNPPacketsRequestHandler createRequestHandler(HttpServletRequest request,
            HttpServletResponse response) {
        return new HistoricalNPPacketsRequestHandler(request, response);
    }

    /**
     * This is the main method that will set in motion all the necessary methods to retrieve from store and return to
     * client the requested NPPackets.
     * @param req the servlet request
     * @param requestHandler the handler
     * @throws Exception
     */
    @Override
    protected void handleRequest(HttpServletRequest req, HistoricalNPPacketsRequestHandler requestHandler) throws Exception {
    	// Any exception, such as a malformed channel string or an empty range list, is turned into
    	// 204. Checks that send their own error return false instead of throwing, so they never
    	// reach this handler.
    	try {
    		requestHandler.getChannelsFromURI();
            findAndSendPackets(requestHandler);
    	} catch (Exception e) {
    		ErrorResponse.sendErrorMessage(this, requestHandler.getResponse(), HttpServletResponse.SC_NO_CONTENT, null, e);
    	}
    }

    //----------- Finding and sending packets
    /**
     * Sends a packet back to client.
     * @param handler the request handler
     * @return a success boolean
     * @throws Exception an exception
     */
    private boolean findAndSendPackets(HistoricalNPPacketsRequestHandler handler) throws Exception {
        boolean success = findAndSendPacketsInStore(handler);
        // Success with zero packets sent gives 410. A false result from the store step means an
        // error response has already been written.
        if (success && handler.getSentPacketsNumber() > 0) {
        	return true;
        } else if (success && handler.getSentPacketsNumber() <= 0){
            ErrorResponse.sendErrorMessage(this, handler.getResponse(), HttpServletResponse.SC_GONE,
                MESSAGE_NO_PACKETS_FOUND);
        }

        return false;
    }

    /**
     * Finds and sends the packets from store.
     * @param handler the request handler
     * @return a success boolean
     * @throws IOException, ParseException, StoreException, TooManyGapsInStoreException
     */
    private boolean findAndSendPacketsInStore(HistoricalNPPacketsRequestHandler handler) throws IOException, ParseException, StoreException, TooManyGapsInStoreException {

        String channel = null;
        String startSeqNum = null;
        String endSeqNum = null;
        String bandId = null;
        ReceivedChannelForHistoricalPackets receivedChannel = null;
		
        // The loop stops at the first channel that fails a check. Packets for earlier channels
        // have already been written to the response by then.
        for (int j = 0; j < handler.getReceivedChannels().size(); j++) {
            // This cast requires every received channel to be a
            // ReceivedChannelForHistoricalPackets, so a plain ReceivedChannel would throw
            // ClassCastException.
            receivedChannel = (ReceivedChannelForHistoricalPackets) handler.getReceivedChannels().get(j);
            channel = receivedChannel.getChannel();
            startSeqNum = receivedChannel.getStartSequenceNumber();
            endSeqNum = receivedChannel.getEndSequenceNumber();
            // The handler's start and end times are overwritten for each channel. The validation
            // and send steps below read them from the handler, not from receivedChannel.
            handler.setStartTime(receivedChannel.getStartTime());
            handler.setEndTime(receivedChannel.getEndTime());
            
            bandId = handler.getBandIdForChannel(channel);
            if(!( bandId != null) ) {
            	return false;
            }
            
            //checks for valid times of store and times given
            if (!timesAreValid(handler)) {
            	return false;
            }
            
            //checks for valid sequence number
            if(!isEndSeqNumGivenWithTime(startSeqNum, endSeqNum, handler)) {
            	return false;
            }

            receivedChannel.setBandId(bandId);
            chooseAndSendPackets(receivedChannel, startSeqNum, endSeqNum, handler);
            // Only the last-packet reference is reset between channels. The count keeps a running
            // total, which findAndSendPackets checks.
            handler.setSentPacket(null);
        }
        return true;
    }

	/**
	 * Checks sequence numbers
	 * @param startSeqNum
	 * @param endSeqNum
	 * @return true for when sequence number received
	 */
	private boolean isEndSeqNumGivenWithTime(String startSeqNum, String endSeqNum, HistoricalNPPacketsRequestHandler historicalParams) {
		// The rules are: an end sequence number needs a start sequence number, a start sequence
		// number needs a start time, and an end sequence number needs an end time. For example,
		// "CH;5;9;T1;" is rejected because it has no end time.
		if(endSeqNum != null && startSeqNum == null) {
			ErrorResponse.sendErrorMessage(this, historicalParams.getResponse(),
                  HttpServletResponse.SC_BAD_REQUEST,
                  "End sequence number given without start sequence number!");
			return false;
		} else if(endSeqNum != null && startSeqNum != null && ((historicalParams.getStartTime() == null ) || (historicalParams.getEndTime() == null))
				|| (endSeqNum != null && (historicalParams.getEndTime() == null))
				|| (startSeqNum != null && (historicalParams.getStartTime() == null))) {
					ErrorResponse.sendErrorMessage(this, historicalParams.getResponse(),
						                  HttpServletResponse.SC_BAD_REQUEST, "Sequence number given without time!");
					return false;
		}
		
		return true;
	}
    
    /**
     * Choose and sends the packets of asked time range
     * @param channel the channel string
     * @param startSeqNum the start sequence number received for the channel
     * @param endSeqNum
     * @param historicalParams
     * @throws IOException, ParseException, StoreException, TooManyGapsInStoreException
     * 
     */
    private void chooseAndSendPackets(ReceivedChannelForHistoricalPackets channel, String startSeqNum, String endSeqNum, HistoricalNPPacketsRequestHandler historicalParams) throws IOException, ParseException, StoreException, TooManyGapsInStoreException {
    	BandId aBandId = BandId.get(channel.getBandId());
        String startTime = historicalParams.getStartTime();
        String endTime = historicalParams.getEndTime();
        // Each of the four values is resolved on its own. A missing one is filled in from the
        // store.
        long aStartTimeNanosecs = setToValidStartTimeNanosecs(startTime, historicalParams);
        long anEndTimeNanosecs = setToValidEndTimeNanosecs(endTime, historicalParams);
        int startSequenceNum  = setToValidStartSeqNum(startSeqNum, aBandId, historicalParams);
        int endSequenceNum  = setToValidEndSeqNum(endSeqNum, aBandId, historicalParams);

        NPPacketDelegater handler = new NPPacketDelegater(historicalParams.createPacketProcessor(),aBandId);
        
        ChannelDataGuru dataGuru = DataGuruFinder.get();
        
        dataGuru.getPackets(handler, startSequenceNum, endSequenceNum, aStartTimeNanosecs, anEndTimeNanosecs, historicalParams.getStore());
	}

	/**
     * Sets the sequence number to a default value when not specified in url, or not valid.
     * @param endSeqNum the end sequence number for the asked time
     * @param aBandId  
     * @param historicalParams
     * @return the end sequence number for last time of last range
     * @throws StoreException 
     * @throws TooManyGapsInStoreException 
     */
    private int setToValidEndSeqNum(String endSeqNum, BandId aBandId, HistoricalNPPacketsRequestHandler historicalParams) throws StoreException, TooManyGapsInStoreException {
		int endSequenceNum = Integer.MAX_VALUE;
        if(endSeqNum != null) {
            endSequenceNum = Integer.parseInt(endSeqNum);
        }
        else {
            // The default is the last sequence number of the last available range within the
            // handler's nanosecond time range, not the per-channel string times. An empty list
            // throws IndexOutOfBoundsException.
            List<PacketRange> packetRangeList = historicalParams.getStore().getAvailableRanges(aBandId, historicalParams.getTimeRange());
            PacketRange packetRange = packetRangeList.get(packetRangeList.size() -1);
            endSequenceNum = packetRange.getLastSeqNo();
        }
    
		return endSequenceNum;
	}

	/**
     * Sets sequence number to a default value when not specified in url, or not valid.
     * This will be if the start time is not within the time of the current available range.
     * @param startSeqNum the start sequence number for the asked time
     * @param aBandId
     * @param historicalParams
     * @return the start sequence number for the first time of first range
     * @throws StoreException
     * @throws TooManyGapsInStoreException
     */
    private int setToValidStartSeqNum(String startSeqNum, BandId aBandId, HistoricalNPPacketsRequestHandler historicalParams) throws StoreException, TooManyGapsInStoreException {
		int startSequenceNum = 0;
        if(startSeqNum != null) {
            startSequenceNum = Integer.parseInt(startSeqNum);
        }
        else {
            // The default is the first sequence number of the first available range. An empty list
            // throws here as well.
            PacketRange packetRange = historicalParams.getStore().getAvailableRanges(aBandId, historicalParams.getTimeRange()).get(0);
            startSequenceNum = packetRange.getFirstSeqNo();
        }
		return startSequenceNum;
	}

	/**
     * Sets endTime to last valid available time in store when not specified in url.
     * @param endTime the end time as yyyy-mm-ddd'T'HH:mm:ss.SSS
     * @param historicalParams
     * @return the endTime as nanoseconds
     * @throws ParseException
     */
    private long setToValidEndTimeNanosecs(String endTime, HistoricalNPPacketsRequestHandler historicalParams) throws ParseException {
        long anEndTime = Integer.MAX_VALUE;
        if(endTime == null) {
            // A missing end time falls back to the end of the store's overall available time,
            // taken as nanoseconds.
            anEndTime = historicalParams.getStore().getOverallAvailableTime().getEnd();
        }
        else {
        	// Milliseconds are scaled to nanoseconds, for example 1,500 ms gives 1,500,000,000 ns.
        	anEndTime = historicalParams.getTimeInMillis(endTime) * 1000000;
        }
        return anEndTime;
    }

	/**
	 * Sets startTime to valid available start time in store when not specified in url
	 * @param startTime the start time as yyyy-mm-ddd'T'HH:mm:ss.SSS
	 * @param historicalParams
	 * @return the startTime as nanoseconds
	 */
	private long setToValidStartTimeNanosecs(String startTime, HistoricalNPPacketsRequestHandler historicalParams) throws ParseException {
		long aStartTime = 0;
    	if(startTime == null) {
            aStartTime = historicalParams.getStore().getOverallAvailableTime().getStart();
        }
        else {
        	aStartTime = historicalParams.getTimeInMillis(startTime) * 1000000;
        }
		return aStartTime;
	}

	/**
     * Checks times received with time of store
     * @param historicalParams
     * @return false when time asked is not valid.
     * @throws StoreException
     * @throws ParseException
     */
	private boolean timesAreValid(HistoricalNPPacketsRequestHandler historicalParams) throws StoreException, ParseException {
		// Times at or before the epoch (millis <= 0) skip this check. The millis value is scaled
		// by 1,000,000 to compare against the store's nanosecond bounds.
		if(historicalParams.getEndTime() != null && historicalParams.getTimeInMillis(historicalParams.getEndTime()) > 0) {	
			if(historicalParams.getStore().getOverallAvailableTime().getStart() > historicalParams.getTimeInMillis(historicalParams.getEndTime()) * 1000000) {
	    		ErrorResponse.sendErrorMessage(this, historicalParams.getResponse(),
	                  HttpServletResponse.SC_BAD_REQUEST,
	                  "Store start time is after the asked end time");
	    		return false;
	    	}
		}
    	 
    	// This is the mirror check, and it only rejects a start time that lies after the store's
    	// overall end.
    	if(historicalParams.getStartTime() != null && historicalParams.getTimeInMillis(historicalParams.getStartTime()) > 0 ) {
    		if(historicalParams.getStore().getOverallAvailableTime().getEnd() < historicalParams.getTimeInMillis(historicalParams.getStartTime()) * 1000000) {
        		ErrorResponse.sendErrorMessage(this, historicalParams.getResponse(),
                  HttpServletResponse.SC_BAD_REQUEST,
                  "Store end time is before the asked start time");
        		return false;
    		}
    	}    		
		return true;
	}

    /**
     * Parses a channel string from url.
     * @param receivedChannel the channel string 
     * @return the parsed channel name, with the sequence numbers and the time range
     * @throws Exception
     */
    
      protected ReceivedChannel parseChannel(String receivedChannel, HistoricalNPPacketsRequestHandler historicalParams) throws Exception {
        // The format is channel;startSeq;endSeq;startTime;endTime, where empty fields are written
        // as adjacent semicolons. For example, "CH;;;T1;T2" gives no sequence numbers and times T1
        // to T2.
        String actualChannel = null;
        String startTime = null;
        String endTime = null;
        String startSeqNum = null;
        String endSeqNum = null;
        StringTokenizer tokenizer = null;
        boolean isStartTime = false;
        boolean isEndTime = false;
        boolean isStartSeqNum = false;
        boolean isEndSeqNum = false;
  
        ArrayList<String> nextTokens = new ArrayList<String>();

        tokenizer = new StringTokenizer(receivedChannel, ";", true);
        
        //get the channel
        if (!BandAndTimeRequestHandler.isNextAValue(tokenizer, nextTokens)) {
            throw new ParseException(receivedChannel, 0);
          }
        actualChannel = nextTokens.get(0);
        BandAndTimeRequestHandler.nextHasToBeSemicolon(tokenizer);
        
        isStartSeqNum = BandAndTimeRequestHandler.isNextAValue(tokenizer, nextTokens);
        if(isStartSeqNum) {
            startSeqNum = nextTokens.get(0);
            BandAndTimeRequestHandler.nextHasToBeSemicolon(tokenizer);
        }

        isEndSeqNum = BandAndTimeRequestHandler.isNextAValue(tokenizer, nextTokens);
        if(isEndSeqNum) {
            endSeqNum = nextTokens.get(0);
            BandAndTimeRequestHandler.nextHasToBeSemicolon(tokenizer);
        }
        
        isStartTime = BandAndTimeRequestHandler.isNextAValue(tokenizer, nextTokens);
        if (isStartTime) {
            startTime = nextTokens.get(0);
            // A start time must be followed by a semicolon. "CH;;;T1" throws, while "CH;;;T1;"
            // parses with no end time.
            BandAndTimeRequestHandler.nextHasToBeSemicolon(tokenizer);
          }
        
        isEndTime = BandAndTimeRequestHandler.isNextAValue(tokenizer, nextTokens);
        if (isEndTime) {
            endTime = nextTokens.get(0);
          }
        
        return new ReceivedChannelForHistoricalPackets(actualChannel, startSeqNum, endSeqNum, startTime, endTime);
      }

} // end class HistoricalNPPacketServlet
