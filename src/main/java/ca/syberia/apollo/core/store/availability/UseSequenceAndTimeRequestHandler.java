package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handler processes the request from user to get packets for each store, 
 * whether it is an active store or one of a possible set of active stores,
 * between a given start and end time or given sequence number.
 */

@SuppressWarnings("serial")
public class UseSequenceAndTimeRequestHandler extends RequestHandler implements PacketProcesser {
    
    //---------- constants ----------
	public static final String BANDS_PARAM = "bands";
	public static final String START_SEQ_NUM_PARAM = "startSeqNum";
	public static final String END_SEQ_NUM_PARAM = "endSeqNum";
	
	//---------- fields ----------
	private long m_startTime;
	private long m_endTime;
	private int m_startSeqNum;
	private int m_endSeqNum;
	private int m_numberOfSentPackets;
	
	//---------- Constructor ----------
	public UseSequenceAndTimeRequestHandler(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
	    // Set first so that any error reply sent through getResponse() has somewhere to go.
	    setResponse(response);	    
		
		setStartAndEndTimes(request);
		
		// this will be null if no 'bands' given 
		setBands(request.getParameterValues(BANDS_PARAM));
		
		// The store stays unset here; setAllStores picks the active store later, if there is one.
		setStore(null);
		
		// NOTE: this sets nan times to values which has to be reset 
		//       if bands or store given on the request is invalid
		setStartTime(getStartTimeNanos());
		setEndTime(getEndTimeNanos());
		
		// The sequence fields stay at 0 unless both startSeqNum and endSeqNum are present.
		setSequenceNumbersIfGiven(request);
	  
		setNumberOfSentPackets(0);
        
	}
	
	//---------- Public methods ----------
	protected boolean areParametersValid(HttpServletRequest request) {
		// check if the sequence or time range parameters are null
		return isTimeRangeAndSequenceRangeValid(request) 
		// if some bands were given but were not valid then the request is invalid
				&&  areBandsValid(true);
	}
	
	
	
	/**
	 * Accepted: both sequence parameters with both times given or both left unset, or no sequence
	 * parameters with both times given. A single sequence parameter is rejected. An invalid
	 * request gets a 400 reply here.
	 */
	private boolean isTimeRangeAndSequenceRangeValid(HttpServletRequest request) {
		
		boolean isValid = false;
		
		String startSeqNum = request.getParameter(START_SEQ_NUM_PARAM);
		String endSeqNum   = request.getParameter(END_SEQ_NUM_PARAM);
		
		if (startSeqNum != null && endSeqNum != null) {
			// Long.MAX_VALUE as start and Long.MIN_VALUE as end mean no time was given. A mix of
			// one given time and one unset time is rejected.
			if(getStartTime() == Long.MAX_VALUE && getEndTime() == Long.MIN_VALUE ||
			   getStartTime() != Long.MAX_VALUE && getEndTime() != Long.MIN_VALUE) {
			isValid = true;
			} 
		} else if (startSeqNum == null && endSeqNum == null) {
			if (getStartTime() != Long.MAX_VALUE && getEndTime() != Long.MIN_VALUE) {
				isValid = true;
			}
		}
		
		if (!isValid) {
			ErrorResponse.sendErrorMessage(getResponse(), 
					HttpServletResponse.SC_BAD_REQUEST, "The time or sequence parameters of the request are null!");
		}
		
		return isValid;
	}
	
	private void setSequenceNumbersIfGiven(HttpServletRequest request) {
		
		String startSeqNumber = request.getParameter(START_SEQ_NUM_PARAM);
		String endSeqNumber   = request.getParameter(END_SEQ_NUM_PARAM);
		
		if (startSeqNumber != null && endSeqNumber != null) {
	        // A value that is not an integer throws NumberFormatException out of the constructor.
	        setStartSeqNum(new Integer(startSeqNumber).intValue());
	        setEndSeqNum(new Integer(endSeqNumber).intValue());
	    }
	}
	

	// RequestHandler implementations
	
	protected void getAndSendPackets(String ipAddress, HttpServletRequest request) throws Exception {
		
		String[] bands = getBands();
		// Every requested band is fetched from every selected store over the same start and end
		// times.
		for (int i = 0; i < bands.length; i++) {
			
		   BandId aBandId = BandId.get(bands[i]);
		   NPPacketDelegater handler = new NPPacketDelegater(this, aBandId);  
		   InclusiveExclusiveTimeRange timeRange = new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());
		   getUsingSequenceAndTimeForAllStores(handler, timeRange, request);
		}
		
		// If no packet was sent for any band from any store, the request gets a 400 reply.
		if (getNumberOfSentPackets() <= 0) {
			
			ErrorResponse.sendErrorMessage(getResponse(), 
					HttpServletResponse.SC_BAD_REQUEST, "There are no packets for the requested bands!");
		} 
		else if(Log.isDebug()) {
			logPacketsWereSent(ipAddress);
		}
	}
	
	private void logPacketsWereSent(String ipAddress) {
		
		if (isThereAnActiveStore()) {
			Log.debug(this, 1,
			"Success when active store: " + getNumberOfSentPackets() + " packets were sent from: " 
			+ ipAddress + " servlet: " + getClass().getName());
		}
		else {
			Log.debug(this, 2,
			"Success when multiple stores allowed: " + getNumberOfSentPackets() + " packets were sent from: " 
			+ ipAddress + " servlet: " + getClass().getName());
		}
  }

	
	/**
	 * If there is one active store only it gets selected for the request,
	 * otherwise all available stores are selected here.
	 */
	private void getUsingSequenceAndTimeForAllStores(NPPacketDelegater handler, 
			                                InclusiveExclusiveTimeRange timeRange, HttpServletRequest request) throws IOException {
		
		// depending on whether one or many stores should be received from, selects all the one store or all available
		// retrieval stores here
		Collection allStores = setAllStores();
		
		// iterates over all stores selected above 
		// and gets packets from each and sends them to the client
		Iterator iter = allStores.iterator();
		// Packets are sent as each store delivers them, so the client receives them store by
		// store.
		while (iter.hasNext()) {
			
			RetrievalStore store = (RetrievalStore) iter.next();
				
		    // When sequence parameters are not given
		    // NOTE: If there are any bands requested then all those bands are retrieved between start and end times
		    if (!isSequenceGiven(request)) {
		    	store.getUsingTime(handler, timeRange);
		      }
		      else { // sequence parameters are given
		    	  // The time range still applies together with the sequence range.
		    	  SequenceRange seqRange = new SequenceRange(getStartSeqNum(), getEndSeqNum());
		    	  // use the seqNum
		    	  store.getUsingSequenceAndTime(handler, seqRange, timeRange);
		      }
		}
	}

	/**
	 * selects between one and multiple active store configuration
	 */
	private Collection setAllStores() {
		
		// prepare a source of Retrieval stores to work on below
		Collection allStores = new ArrayList();
		// Without an active store, every registered retrieval store is searched. With an active
		// store, only that store is searched. If the active store is missing, a 500 is sent and
		// the empty list means nothing is read.
		if (!isThereAnActiveStore()) {
			// Retrieve all stores available
			allStores = StoreRegistryFinder.get().getAllRetrievalStores();
		} 
		else {
			// since there is an active store selected for this servlet then 
			// it is the only store to be retrieved from
			setStoreToActiveStore();
			// The store my be null but this should not happen since it would mean that the active store in the config 
			// is not present in current okeanos configuration and every restricted servlets which should have
			// checked for this before - should have sent a reply already if the store is missing
			// but to make sure this one does too
			if (getStore() != null) {
				allStores.add(getStore());
			}
			else {
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
			}
		}
		
		return allStores;
	}
	
	/**
	 * sends the packet to the client that made the request
	 */
	@Override
	public void processPacket(NPPacket packet) {

		try {
			sendPacket(packet);	
			// The count only goes up after a successful send. Send failures are logged and
			// swallowed, so the remaining packets are still tried.
			setNumberOfSentPackets(getNumberOfSentPackets()+1);
		} catch (IOException e) {
			if(Log.isWarning())
				Log.warning(this, 3, "IOException when trying to send retrieved packet!");
		} catch (Exception e) {
			if(Log.isWarning())
			    Log.warning(this, 4, "Exception when trying to send retrieved packet!");
		}
	}

				
	/** end sequence number */
	public int getEndSeqNum() {
		return m_endSeqNum;
	}
    
	public void setEndSeqNum(int endSeqNum) {
	    m_endSeqNum = endSeqNum;
	}
	
	/** end time for retrieved packet time headers: boundary EXCLUSIVE */
	public long getEndTime() {
		return m_endTime;
	}
	
	public void setEndTime(long endTime) {
	    m_endTime = endTime;
	}
	
	public boolean isSequenceGiven(HttpServletRequest request) {
		
		boolean isSequence = false;
		// Both parameters are needed; one of them alone counts as no sequence given.
		if (request.getParameter(START_SEQ_NUM_PARAM) != null && request.getParameter(END_SEQ_NUM_PARAM) != null) {
		    isSequence = true;
		}
		
		return isSequence;
	}
	
	/** start sequence number */
	public int getStartSeqNum() {
		return m_startSeqNum;
	}
	
	public void setStartSeqNum(int startSeqNum) {
	    m_startSeqNum = startSeqNum;
	}
		
	/** start time for retrieved packet time headers: boundary INCLUSIVE */
	public long getStartTime() {
		return m_startTime;
	}
    
	public void setStartTime(long startTime) {
	    m_startTime = startTime;
	}
	
	public int getNumberOfSentPackets() {
		return m_numberOfSentPackets;
	}
	
	public void setNumberOfSentPackets(int numberOfSentPackets) {
		m_numberOfSentPackets = numberOfSentPackets;
	}

}
