package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.handler.AbstractNpPacketHandler;
import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets the appropriate packets based on band, sequence range and time range.
 */
public class UseSequenceAndTimeRequestHandler extends BandAndTimeRequestHandler
{
	public static final String NO_PACKETS_ERROR_MESSAGE = "There are no packets for the requested bands!";

	public static final String BANDS_PARAM = "bands";
	public static final String START_SEQ_NUM_PARAM = "startSeqNum";
	public static final String END_SEQ_NUM_PARAM = "endSeqNum";

	private int m_startSeqNum = Integer.MIN_VALUE;
	private int m_endSeqNum = Integer.MIN_VALUE;

	private int m_numberOfSentPackets;

	public UseSequenceAndTimeRequestHandler( HttpServletRequest request, HttpServletResponse response )
			throws ParseException
	{
		super( request, response );

		setStartAndEndTimes( request );
		setBands( request.getParameterValues( BANDS_PARAM ) );
		setSequenceNumbersIfGiven( request );
		setNumberOfSentPackets( 0 );
	}

	public boolean areParametersValid()
	{
		return super.areParametersValid() && isSequenceRangeValid() && areBandsValid( true );
	}

	private boolean isSequenceRangeValid()
	{
		if( getStartSeqNum() != Integer.MIN_VALUE && getEndSeqNum() != Integer.MIN_VALUE
				&& ( getStartTimeNanos() == Long.MAX_VALUE && getEndTimeNanos() == Long.MIN_VALUE || 
				     getStartTimeNanos() != Long.MAX_VALUE && getEndTimeNanos() != Long.MIN_VALUE ) )
		{
			return true;
		}
		else if( getStartSeqNum() == Integer.MIN_VALUE && getEndSeqNum() == Integer.MIN_VALUE
				&& ( getStartTimeNanos() != Long.MAX_VALUE && getEndTimeNanos() != Long.MIN_VALUE ) )
		{
			return true;
		}
		ErrorResponse.sendErrorMessage( this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
				"The time or sequence parameters of the request are null!" );
		return false;
	}

	private void setSequenceNumbersIfGiven( HttpServletRequest request )
	{
		String startSeqNumber = request.getParameter( START_SEQ_NUM_PARAM );
		String endSeqNumber = request.getParameter( END_SEQ_NUM_PARAM );
		if( startSeqNumber != null && endSeqNumber != null )
		{
			setStartSeqNum( Integer.valueOf( startSeqNumber ) );
			setEndSeqNum( Integer.valueOf( endSeqNumber ) );
		}
	}

	protected void sendPacket( NPPacket packet ) throws IOException
	{
		super.sendPacket( packet );
	}

	/**
	 * Gets all of the appropriate packets based on band, time and sequence range.
	 * 
	 * @param ipAddress the remote host's IP address
	 * @throws Exception
	 */
	protected void getAndSendPackets( String ipAddress, final HttpServletRequest request ) throws Exception
	{
		String[] bands = getBands();

		InclusiveExclusiveTimeRange timeRange = new InclusiveExclusiveTimeRange( getStartTimeNanos(),
				getEndTimeNanos() );
		for( String band : bands )
		{
			BandId aBandId = BandId.get( band );
			NpPacketHandler handler = new AbstractNpPacketHandler( Collections.<BandId> singleton( aBandId ) )
			{
				protected void processPacket( NPPacket packet )
				{
					try
					{
						UseSequenceAndTimeRequestHandler.this.sendPacket( packet );
						UseSequenceAndTimeRequestHandler.this
								.setNumberOfSentPackets( UseSequenceAndTimeRequestHandler.this
										.getNumberOfSentPackets()
										+ 1 );
					}
					catch( IOException e )
					{
						Log.warning( this, 3, "caught exception trying to send retrieved packet for request "
								+ request.getRequestURL(), e );
						finish();
					}
				}
			};

			// Get and send the requested packets
			getUsingSequenceAndTime( handler, timeRange, request );
		}

		// If no packets were sent, we need to tell the user.
		if( getNumberOfSentPackets() <= 0 )
		{
			StringBuilder allBands = new StringBuilder();
			for( String band : bands )
			{
				allBands.append( band );
				allBands.append( ' ' );
			}

			ErrorResponse.sendErrorMessage( this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
											NO_PACKETS_ERROR_MESSAGE + "  For bands: " + allBands + "for time range: "
											+ timeRange );
		}
		else if( Log.isDebug() )
		{
			logPacketsWereSent( ipAddress );
		}
	}

	/**
	 * Logs the number of packets sent by this.
	 */
	private void logPacketsWereSent( String ipAddress )
	{
		Log.debug( this, 1, "Success when active store: " + getNumberOfSentPackets() 
			+ " packets were sent from: " + ipAddress + " servlet: "
				+ this.getClass().getName() );
	}

	/**
	 * Gets the packets using both the start and end times as well as the start and end sequence numbers.
	 * 
	 */
	private void getUsingSequenceAndTime( NpPacketHandler handler, InclusiveExclusiveTimeRange timeRange, HttpServletRequest request )
			throws IOException
	{
		handler.init();
		RetrievalStore store = getStore();

		if( isSequenceGiven( request ) )
		{
			SequenceRange seqRange = new SequenceRange( getStartSeqNum(), getEndSeqNum() );
			store.getUsingSequenceAndTime( handler, seqRange, timeRange );
		}
		else
		{
			store.getUsingTime( handler, timeRange );
		}
	}

	/**
	 * Sends the packet back to the client.
	 */
	public void processPacket( NPPacket packet )
	{
		try
		{
			sendPacket( packet );
			setNumberOfSentPackets( getNumberOfSentPackets() + 1 );
		}
		catch( IOException e )
		{
			Log.warning( this, 4, "Exception when trying to send retrieved packet!", e );
		}
	}

	/**
	 * Gets the ending sequence number of the sequence number range for the request.
	 * 
	 * @return endSeqNum the ending sequence number
	 */
	public int getEndSeqNum()
	{
		return m_endSeqNum;
	}

	/**
	 * Sets the ending sequence number of the sequence number range for the request.
	 * 
	 * @param endSeqNum the ending sequence number
	 */
	public void setEndSeqNum( int endSeqNum )
	{
		m_endSeqNum = endSeqNum;
	}

	/**
	 * Determines whether or not the sequence numbers to be used are in the request or defaults were assigned.
	 * 
	 * @param request the request to be analyzed.
	 * @return true if there are sequence numbers in the request otherwise false.
	 */
	public boolean isSequenceGiven( HttpServletRequest request )
	{
		if( request.getParameter( START_SEQ_NUM_PARAM ) != null
				&& request.getParameter( END_SEQ_NUM_PARAM ) != null )
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets the beginning sequence number of the sequence number range for the request.
	 * 
	 * @return startSeqNum the beginning sequence number
	 */
	public int getStartSeqNum()
	{
		return m_startSeqNum;
	}

	/**
	 * Sets the beginning sequence number of the sequence number range for the request.
	 * 
	 * @param startSeqNum the beginning sequence number
	 */
	public void setStartSeqNum( int startSeqNum )
	{
		m_startSeqNum = startSeqNum;
	}

	/**
	 * Gets the number of sent packets.
	 */
	public int getNumberOfSentPackets()
	{
		return m_numberOfSentPackets;
	}

	/**
	 * Sets the number of sent packets.
	 * 
	 * @param num number of packets sent
	 */
	public void setNumberOfSentPackets( int num )
	{
		m_numberOfSentPackets = num;
	}
}
