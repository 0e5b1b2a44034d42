/*
 * Serializable, read-only record of one time range in a channel's retrieval history. It holds
 * start and end time, store id, status text, details and the number of retrieval attempts left,
 * all set once by the full constructor.
 */
package ca.syberia.apollo.server.ui.project.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * holds details for the status of a Channel retrieval 
 * 
 */
public class ChannelDetailsUiAdapter implements IsSerializable
{
	
	private String m_startTime;
	private String m_endTime;
	private String m_storeId;
	private String m_status;
	private String m_details;
	/**
	 * A value of -1 is displayed as n/a by ChannelRetrievalDetailsPopup.
	 */
	private int m_remainingRetrievalAttempts;
	
	public ChannelDetailsUiAdapter(String startTime, String endTime, String storeId, String status, String details, int remainingRetrievalAttempts)
	{
		m_startTime = startTime;
		m_endTime = endTime;
		m_storeId = storeId;
		m_status = status;
		m_details = details;
		m_remainingRetrievalAttempts = remainingRetrievalAttempts;	
	}

	/**
	 * Used for RPC deserialization; leaves the strings null and the attempt count 0.
	 */
	public ChannelDetailsUiAdapter()
	{

	}

	public String getStartTime()
	{
		return m_startTime;
	}

	public String getEndTime()
	{
		return m_endTime;
	}

	public String getStoreId()
	{
		return m_storeId;
	}

	public String getStatus()
	{
		return m_status;
	}

	public String getDetails()
	{
		return m_details;
	}

	public int getRemainingRetrievalAttempts()
	{
		return m_remainingRetrievalAttempts;
	}
	
	
}
