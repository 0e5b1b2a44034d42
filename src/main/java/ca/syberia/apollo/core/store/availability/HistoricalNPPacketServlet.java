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

// A servlet that sends the historical packets of the requested channels

public class HistoricalNPPacketServlet extends HttpServlet
{

	/**
	 * Query parameter that may repeat; each value is one channel spec in the format parseChannel
	 * reads.
	 */
	private static final String CHANNELS_PARAM = "channels";


	/**
	 * A new handler per request keeps the response, sent-packet count, store and current times out
	 * of the shared servlet instance, which serves concurrent requests.
	 */
	public void doGet (HttpServletRequest aRequest, HttpServletResponse aResponse)
	{
		HistoricalNPPacketsRequestHandler historicalParams = new HistoricalNPPacketsRequestHandler();
		getHistoricalPackets (aRequest, aResponse, historicalParams);
	}

	/**
	 * Any exception from validating, parsing or sending ends in status 204. The response is stored
	 * on the handler first, so the error goes to the right response.
	 */
	protected void getHistoricalPackets (HttpServletRequest aRequest, HttpServletResponse aResponse, HistoricalNPPacketsRequestHandler historicalParams)
	{
		try {
			setHistoricalParams (aRequest, aResponse, historicalParams);

			// On failed validation this method writes nothing further.
			if (!historicalParams.areChannelsValid (true)) {
				return;
			}

			historicalParams.getChannelsFromURI ();

			findAndSendPackets (historicalParams);
		} catch (Exception e) {
			// TO DO: maybe should check what errorcode sent for what exception?
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 204, null);
		}
	}

	private void setHistoricalParams (HttpServletRequest aRequest, HttpServletResponse aResponse, HistoricalNPPacketsRequestHandler historicalParams)
	{
		historicalParams.setResponse (aResponse);
		historicalParams.setSentPacketsNumber (0);
		// getParameterValues gives null when the parameter is absent.
		historicalParams.setChannels (aRequest.getParameterValues (CHANNELS_PARAM));
		// Cleared so that findAndSendPackets alone decides between the active store and all
		// stores.
		historicalParams.setStore (null);
	}

	// prints the packets from the store or more stores, depending what was set in the queryparameters
	protected boolean findAndSendPackets (HistoricalNPPacketsRequestHandler historicalParams) throws Exception
	{
		// A non-null store after this means single-store mode. Null means every store in the
		// registry is searched.
		historicalParams.setStoreToActiveStore ();

		// No active store and an empty registry returns false without writing any response here.
		if ((historicalParams.getStore () == null) && (historicalParams.isStoreRegistryEmpty ())) {
			return false;
		}

		// applications where only one store is allowed
		if (historicalParams.getStore () != null) {
			boolean success = findAndSendPacketsInStore (historicalParams);

			// 410 is sent only when every channel passed validation yet nothing was sent. When
			// validation failed, nothing more is written here.
			if (success && (historicalParams.getSentPacketsNumber () > 0)) {
				return true;
			} else if (success && (historicalParams.getSentPacketsNumber () <= 0)) {
				ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 410, "No packets found!");
				return false;
			} else {
				return false;
			}
		}

		// when no active store set then retrieval should be done from all stores
		boolean packetsWereSent = false;
		// The sent count is reset only in setHistoricalParams, so it adds up across all stores.
		packetsWereSent = sendPacketsFromEachStore (historicalParams);

		if (packetsWereSent && (historicalParams.getSentPacketsNumber () > 0)) {
			return true;
		} else if (packetsWereSent && (historicalParams.getSentPacketsNumber () <= 0)) {
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 410, "No packets found!");
			return false;
		} else {
			return false;
		}
	}

	// get packets from every retrieval store in the registry
	private boolean sendPacketsFromEachStore (HistoricalNPPacketsRequestHandler historicalParams) throws IOException, Exception
	{
		RetrievalStore store = null;
		boolean success = false;
		Collection allStores = ApolloServiceLocator.getServiceLocator ().getStoreRegistry ().getAllRetrievalStores ();

		Iterator iter = allStores.iterator ();
		boolean packetsWereSent = false;

		while (iter.hasNext ()) {
			store = (RetrievalStore) iter.next ();
			historicalParams.setStore (store);
			// A store that fails validation has written its error, so the loop stops there with
			// false, unless packets of earlier stores were already sent. Otherwise the result is true
			// if at least one store was visited.
			boolean committed = historicalParams.getResponse ().isCommitted ();
			success = findAndSendPacketsInStore (historicalParams);

			if (success) {
				packetsWereSent = true;
			} else if (!committed) {
				return false;
			}
		}

		return packetsWereSent;
	}

	// gets packets from one store
	private boolean findAndSendPacketsInStore (HistoricalNPPacketsRequestHandler historicalParams) throws IOException, Exception
	{
		String channel = null;
		String startSeqNum = null;
		String endSeqNum = null;
		String bandId = null;
		ReceivedChannelForHistoricalPackets receivedChannel = null;

		// The first invalid channel ends the loop for this store. Packets of the channels before
		// it have already been written.
		for (int j = 0; j < historicalParams.getReceivedChannels ().size (); j++) {
			receivedChannel = (ReceivedChannelForHistoricalPackets) historicalParams.getReceivedChannels ().get (j);

			channel = receivedChannel.getChannel ();
			startSeqNum = receivedChannel.getStartSequenceNumber ();
			endSeqNum = receivedChannel.getEndSequenceNumber ();

			// Kept on the handler because timesAreValid, isEndSeqNumGivenWithTime and
			// chooseAndSendPackets read the times from there.
			historicalParams.setStartTime (receivedChannel.getStartTime ());
			historicalParams.setEndTime (receivedChannel.getEndTime ());

			// An unknown channel returns false with no error written here.
			bandId = historicalParams.getBandIdForChannel (channel);
			if (bandId == null)
				return false;

			if (!timesAreValid (historicalParams)) {
				// error message is sent from timesAreValid
				return false;
			}

			if (!isEndSeqNumGivenWithTime (startSeqNum, endSeqNum, historicalParams)) {
				return false;
			}

			receivedChannel.setBandId (bandId);

			chooseAndSendPackets (receivedChannel, startSeqNum, endSeqNum, historicalParams);

			// it is only the last one sent packet
			historicalParams.setSentPacket (null);
		}

		return true;
	}

	/**
	 * Rules: an end sequence number needs a start sequence number. A start sequence number needs a
	 * start time, and an end sequence number needs an end time. A violation sends 400 and returns
	 * false.
	 */
	private boolean isEndSeqNumGivenWithTime (String startSeqNum, String endSeqNum, HistoricalNPPacketsRequestHandler historicalParams)
	{
		// error because endSeqNum given in the uri but no startseqnumber in the uri
		if ((endSeqNum != null) && (startSeqNum == null)) {
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 400, "End sequence number given without start sequence number!");
			return false;
		}

		// if startseqnumber and endseqnumber was given the if startTime and endTime given as well
		// if endSeqNumber was given then time was given
		// if startSeqNumber was given then time was given as well
		if (
			((endSeqNum != null) && (startSeqNum != null) && ((historicalParams.getStartTime () == null) || (historicalParams.getEndTime () == null))) ||
			((endSeqNum != null) && (historicalParams.getEndTime () == null)) ||
			((startSeqNum != null) && (historicalParams.getStartTime () == null))) {
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 400, "Sequence number given without time!");
			return false;
		}

		return true;
	}

	private void chooseAndSendPackets (ReceivedChannelForHistoricalPackets channel, String startSeqNum, String endSeqNum, HistoricalNPPacketsRequestHandler historicalParams) throws IOException, Exception
	{
		BandId aBandId = BandId.get (channel.getBandId ());
		String startTime = historicalParams.getStartTime ();
		String endTime = historicalParams.getEndTime ();

		// Missing times default to the store's overall available span. Given times are
		// milliseconds times 1,000,000, e.g. 1,500 ms gives 1,500,000,000 ns.
		long aStartTimeNanosecs = setToValidStartTimeNanosecs (startTime, historicalParams);
		long anEndTimeNanosecs = setToValidEndTimeNanosecs (endTime, historicalParams);

		// Missing sequence numbers default to the first number of the first available range and
		// the last number of the last range.
		int startSequenceNum = setToValidStartSeqNum (startSeqNum, aBandId, historicalParams);
		int endSequenceNum = setToValidEndSeqNum (endSeqNum, aBandId, historicalParams);

		NPPacketDelegater handler = new NPPacketDelegater (historicalParams, aBandId);
		ChannelDataGuru dataGuru = DataGuruFinder.get ();
		dataGuru.getPackets (handler, startSequenceNum, endSequenceNum, aStartTimeNanosecs, anEndTimeNanosecs, historicalParams.getStore ());
	}

	private int setToValidEndSeqNum (String endSeqNum, BandId aBandId, HistoricalNPPacketsRequestHandler historicalParams)
	{
		int endSequenceNum = Integer.MAX_VALUE;

		if (endSeqNum != null) {
			// A non-numeric value throws NumberFormatException, which getHistoricalPackets turns
			// into 204.
			endSequenceNum  = (Integer.parseInt (endSeqNum));
		} else {
			// if not given, then endSeqNumber is the newest available in this store
			List packetRangeList = historicalParams.getStore ().getAvailableRangesClone (aBandId);
			// An empty range list throws IndexOutOfBoundsException here, ending in 204.
			PacketRange packetRange = (PacketRange) packetRangeList.get (packetRangeList.size () - 1);
			endSequenceNum = packetRange.getLastSeqNo ();
		}

		return endSequenceNum;
	}

	private int setToValidStartSeqNum (String startSeqNum, BandId aBandId, HistoricalNPPacketsRequestHandler historicalParams)
	{
		int startSequenceNum = 0;

		if (startSeqNum != null) {
			startSequenceNum  = (Integer.parseInt (startSeqNum));
		} else {
			// if not given, then startSeqNumber is the oldest available in this store
			PacketRange packetRange = historicalParams.getStore ().getAvailableRangesClone (aBandId).get (0);
			startSequenceNum = packetRange.getFirstSeqNo ();
		}

		return startSequenceNum;
	}

	private long setToValidEndTimeNanosecs (String endTime, HistoricalNPPacketsRequestHandler historicalParams) throws ParseException
	{
		long anEndTime = Integer.MAX_VALUE;

		if (endTime == null) {
			// if the endTime was not given then it is set to maximum end time of the store
			anEndTime = historicalParams.getStore ().getOverallAvailableTime ().getEnd ();
		} else {
			anEndTime = historicalParams.getTimeInMillis (endTime) * 1000000;
		}

		return anEndTime;
	}

	private long setToValidStartTimeNanosecs (String startTime, HistoricalNPPacketsRequestHandler historicalParams) throws ParseException
	{
		long aStartTime = 0;

		if (startTime == null) {
			// if startTime was not given then it is set to the minimum start time of the store
			aStartTime = historicalParams.getStore ().getOverallAvailableTime ().getStart ();
		} else {
			aStartTime = (historicalParams.getTimeInMillis (startTime)) * 1000000;
		}

		return aStartTime;
	}

	// if startTime > endAvailableTime send error and return false!
	// if endTime < startAvailableTime send error and return false!
	private boolean timesAreValid (HistoricalNPPacketsRequestHandler historicalParams) throws StoreException, ParseException
	{
		// Each check is skipped when its time is null or parses to 0 or less. Store times are in
		// nanoseconds, e.g. an end time of 1,000 ms is compared as 1,000,000,000.
		if ((historicalParams.getEndTime () != null) && (historicalParams.getTimeInMillis (historicalParams.getEndTime ()) > 0) && ((historicalParams.getStore ().getOverallAvailableTime ().getStart () > ((historicalParams.getTimeInMillis (historicalParams.getEndTime ())) * 1000000)))) {
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 400, "Store start  time is after the asked end time!");
			return false;
		} else if ((historicalParams.getStartTime () != null) && (historicalParams.getTimeInMillis (historicalParams.getStartTime ()) > 0) && ((historicalParams.getStore ().getOverallAvailableTime ().getEnd () < ((historicalParams.getTimeInMillis (historicalParams.getStartTime ())) * 1000000)))) {
			ErrorResponse.sendErrorMessage (historicalParams.getResponse (), 400, "Store end  time is before the asked start time!");
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Fields come in a fixed order: channel; start seq; end seq; start time; end time. Only the
	 * channel is required.
	 */
	protected ReceivedChannel parseChannel (String receivedChannel, HistoricalNPPacketsRequestHandler historicalParams) throws Exception
	{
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
		ArrayList nextTokens = new ArrayList ();

		// one channel in the list is like: STN.CMP; 0; 1000; 2004-3-3; next-day
		tokenizer = new StringTokenizer (
			receivedChannel, ";", true);

		if (historicalParams.isNextAValue (tokenizer, nextTokens)) {
			// actual channel is always one that is not empty
			actualChannel = (String) nextTokens.get (0);
			historicalParams.nextHasToBeSemicolon (tokenizer);
		} else {
			// A missing channel throws ParseException carrying the whole spec at offset 0.
			throw new ParseException (receivedChannel, 0);
		}

		isStartSeqNum = historicalParams.isNextAValue (tokenizer, nextTokens);
		if (isStartSeqNum) {
			startSeqNum = (String) nextTokens.get (0);
			historicalParams.nextHasToBeSemicolon (tokenizer);
		}

		isEndSeqNum = historicalParams.isNextAValue (tokenizer, nextTokens);
		if (isEndSeqNum) {
			endSeqNum = (String) nextTokens.get (0);
			historicalParams.nextHasToBeSemicolon (tokenizer);
		}

		isStartTime = historicalParams.isNextAValue (tokenizer, nextTokens);
		if (isStartTime) {
			startTime = (String) nextTokens.get (0);
			historicalParams.nextHasToBeSemicolon (tokenizer);
		}

		isEndTime = historicalParams.isNextAValue (tokenizer, nextTokens);
		// The last field, so no trailing semicolon is required.
		if (isEndTime) {
			endTime = (String) nextTokens.get (0);
		}

		return new ReceivedChannelForHistoricalPackets (actualChannel, startSeqNum, endSeqNum, startTime, endTime);
	}
}
