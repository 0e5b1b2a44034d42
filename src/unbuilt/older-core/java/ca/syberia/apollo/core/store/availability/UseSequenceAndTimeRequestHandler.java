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
 * Streams the packets of the requested bands, limited by a time range and, when both sequence
 * numbers are given, also by a sequence range. The source is the active store, or every registered
 * retrieval store when none is active.
 */
public class UseSequenceAndTimeRequestHandler extends RequestHandler implements PacketProcesser
{
	// request parameters
	public static final String BANDS_PARAM = "bands";
	public static final String START_SEQ_NUM_PARAM = "startSeqNum";
	public static final String END_SEQ_NUM_PARAM = "endSeqNum";
	
	private long m_startTime;
	private long m_endTime;
	private int m_startSeqNum;
	private int m_endSeqNum;
	private int m_numberOfSentPackets;
	
	public UseSequenceAndTimeRequestHandler( HttpServletRequest request, HttpServletResponse response )
		throws Exception
	{
		setResponse(response);
		// The request times are read first, because the start and end fields below take their
		// values from them.
		setStartAndEndTimes( request );

		setBands( request.getParameterValues(BANDS_PARAM) );
		// No store is chosen yet; setAllStores picks the active store or all stores each time a
		// band is retrieved.
		setStore(null);
		
		setStartTime( getStartTimeNanos() );
		setEndTime( getEndTimeNanos() );
		
		// Both sequence numbers stay 0 unless both are given. A non-numeric value throws out of
		// the constructor.
		setSequenceNumbersIfGiven( request );
		setNumberOfSentPackets( 0 );
	}

	protected boolean areParametersValid(HttpServletRequest request)
	{ 	
		return isTimeRangeAndSequenceRangeValid(request) && areBandsValid(true);
	}

	/**
	 * When both sequence numbers are given, the time range must be either fully unset
	 * (min and max markers) or fully set.  When neither is given, a time range is required.
	 * Otherwise an error is sent to the client.
	 */
	private boolean isTimeRangeAndSequenceRangeValid( HttpServletRequest request )
	{
		String startSeqNum = request.getParameter(START_SEQ_NUM_PARAM);
		String endSeqNum = request.getParameter(END_SEQ_NUM_PARAM);
		
		if( startSeqNum != null && endSeqNum != null )
		{
			// A start of Long.MAX_VALUE and an end of Long.MIN_VALUE mark an unset time range.
			// With sequence numbers, both times must be unset or both set. Without them, both
			// times are required. A single sequence number is always rejected.
			if( ( getStartTime() == Long.MAX_VALUE && getEndTime() == Long.MIN_VALUE ) ||
				( getStartTime() != Long.MAX_VALUE && getEndTime() != Long.MIN_VALUE ) )
			{
				return true;
			}
		}
		else if( (startSeqNum == null && endSeqNum == null) && 
				(getStartTime() != Long.MAX_VALUE && getEndTime() != Long.MIN_VALUE) )
		{
			return true;
		}

		ErrorResponse.sendErrorMessage( getResponse(),
				HttpServletResponse.SC_BAD_REQUEST, "The time or sequence parameters of the request are null!" );
		
		return false;
	}
	
	/**
	 * Sets the sequence numbers only when both of them are given.
	 */
	private void setSequenceNumbersIfGiven(HttpServletRequest request)
	{
		String startSeqNumber = request.getParameter(START_SEQ_NUM_PARAM);
		String endSeqNumber = request.getParameter(END_SEQ_NUM_PARAM);
		
		if( startSeqNumber != null && endSeqNumber != null )
		{
			setStartSeqNum( new Integer(startSeqNumber) );
			setEndSeqNum( new Integer(endSeqNumber) );
		}
	}

	protected void getAndSendPackets(String ipAddress, HttpServletRequest request) throws Exception
	{
		String[] bands = getBands();
		
		// The sent-packet counter accumulates over all bands, so the error below is sent only when
		// every band returned nothing.
		for(int i=0; i<bands.length; i++)
		{
			BandId aBandId = new BandId(bands[i]);
			
			NPPacketDelegater handler = new NPPacketDelegater( this, aBandId );
			
			InclusiveExclusiveTimeRange timeRange = 
				new InclusiveExclusiveTimeRange(getStartTime(), getEndTime());

			// here is where the retrieval takes place which also sends any retrieved data as well
			getUsingSequenceAndTimeForAllStores(handler, timeRange, request);
		}

		// at this point all the band data has been retrieved and the total number of packets
		// should be greater than 0 to indicate that there were packets for one of the bands.
		if(getNumberOfSentPackets() <= 0)
		{
			ErrorResponse.sendErrorMessage( getResponse(), HttpServletResponse.SC_BAD_REQUEST, 
					"There are no packets for the requested bands!" );
		}
		else
		{
			if(Log.isDebug()) logPacketsWereSent(ipAddress);
		}
	}

	private void logPacketsWereSent(String ipAddress)
	{
		if( isThereAnActiveStore() )
		{
			Log.debug( this, 1, new StringBuffer().append("Success when active store: ").append(getNumberOfSentPackets()).
					append(" packets were sent from: ").append(ipAddress).
					append(" servlet: ").append(getClass().getName()).toString() );
		}
		else
		{
			Log.debug( this, 2, new StringBuffer().append("Success when multiple stores allowed: ").append(getNumberOfSentPackets()).
					append(" packets were sent from: ").append(ipAddress).
					append(" servlet: ").append(getClass().getName()).toString() );
		}
	}

	/**
	 * Calls getUsingSequenceAndTime or getUsingTime on each store to get any packets
	 * that are within the given sequence and/or time parameters.  The sequence range is
	 * used together with the time range when both sequence numbers are given.
	 */
	private void getUsingSequenceAndTimeForAllStores( NPPacketDelegater handler, InclusiveExclusiveTimeRange timeRange, 
			HttpServletRequest request ) throws IOException
	{
		// The store list is rebuilt for every band, so the active store is looked up once per
		// band.
		Collection allStores = setAllStores();
		
		for( Iterator iter = allStores.iterator(); iter.hasNext(); )
		{
			RetrievalStore store = (RetrievalStore)iter.next();
			
			// sequence numbers are both either null or not
			if( isSequenceGiven(request) ) 
			{ 
				SequenceRange seqRange = new SequenceRange( getStartSeqNum(), getEndSeqNum() );
				
				store.getUsingSequenceAndTime( handler, seqRange, timeRange );
			}
			else
			{
				store.getUsingTime( handler, timeRange );
			}
		}
	}

	private Collection setAllStores() 
	{
		Collection allStores = new ArrayList();
		
		// When the active store cannot be found, a 500 error is sent and an empty list is
		// returned, so this band retrieves nothing.
		if( isThereAnActiveStore() == false )
		{
			allStores = StoreRegistryFinder.get().getAllRetrievalStores();
		}
		else
		{
			setStoreToActiveStore();
			
			if( getStore() != null )
			{
				allStores.add(getStore());
			}
			else
			{
				ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, null);
			}
		}
		
		return allStores;
	}
	
	/**
	 * A failed send is logged and skipped, so the retrieval goes on with the next packet. The
	 * counter only grows after a successful send.
	 */
	public void processPacket(NPPacket packet)
	{
		try
		{
			sendPacket(packet);
			setNumberOfSentPackets( getNumberOfSentPackets() + 1 );
		}
		catch( IOException e )
		{
			if(Log.isWarning()) Log.warning(this, 3,
					"IOException when trying to send retrieved packet!" );
		}
		catch( Exception e )
		{
			if(Log.isWarning()) Log.warning(this, 4,
					"Exception when trying to send retrieved packet!" );
		}
	}

	public int getEndSeqNum()
	{
		return m_endSeqNum;
	}

	public void setEndSeqNum( int seqNum )
	{
		m_endSeqNum = seqNum;
	}
	
	public long getEndTime()
	{
		return m_endTime;
	}

	public void setEndTime( long time )
	{
		m_endTime = time;
	}

	/**
	 * Both parameters must be present; one alone counts as not given.
	 */
	public boolean isSequenceGiven(HttpServletRequest request)
	{
		if( request.getParameter(START_SEQ_NUM_PARAM) != null && 
				request.getParameter(END_SEQ_NUM_PARAM) != null )
			return true;
		
		return false;
	}
	
	public int getStartSeqNum()
	{
		return m_startSeqNum;
	}

	public void setStartSeqNum( int seqNum )
	{
		m_startSeqNum = seqNum;
	}
	
	public long getStartTime()
	{
		return m_startTime;
	}

	public void setStartTime( long time )
	{
		m_startTime = time;
	}

	public int getNumberOfSentPackets()
	{
		return m_numberOfSentPackets;
	}

	public void setNumberOfSentPackets( int num )
	{
		m_numberOfSentPackets = num;
	}
}
