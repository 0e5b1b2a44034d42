package ca.syberia.apollo.core.acq;

/**
 * Response codes use the HTTP status values.
 */
public class DataResponse
{
	/**
	 * The request was accepted
	 */
	public static final int RESPONSE_ACCEPTED = 202;

	/**
	 * The gateway was unable to return a response from the server in an appropriate amount of time 
	 */
	public static final int RESPONSE_GATEWAY_TIMEOUT = 504;


	/**
	 * The requested resource is gone
	 */
	public static final int RESPONSE_GONE = 410;

	/**
	 * The request was badly formed
	 */
	public static final int RESPONSE_BAD_REQUEST = 400;

	/**
	 * The request succeeded
	 */
	public static final int RESPONSE_OK = 200;

	/**
	 * Multiple choices
	 */
	public static final int RESPONSE_MULT_CHOICE = 300;

	/**
	 * The service is unavailable
	 */
	public static final int RESPONSE_UNAVAILABLE = 503;

	private final int m_responseCode;
	private final int m_contentLength;
	/**
	 * Not final: setNumPackets may replace the counter after construction.
	 */
	private PacketCounter m_numPackets;

	public DataResponse(int responseCode, int contentLength)
	{
		this(responseCode, contentLength, new PacketCounter());
	}

	public DataResponse(int responseCode, int contentLength, PacketCounter numPackets)
	{
		m_responseCode = responseCode;
		m_contentLength = contentLength;
		m_numPackets = numPackets;
	}

	public PacketCounter getNumPackets()
	{
		return m_numPackets;
	}

	public void setNumPackets(PacketCounter numPackets)
	{
		m_numPackets = numPackets;
	}
	
	public int getResponseCode()
	{
		return m_responseCode;
	}

	public int getContentLength()
	{
		return m_contentLength;
	}

	public boolean isOk()
	{
		return isOk(m_responseCode);
	}

	public static boolean isOk(int statusCode)
	{
		// Any 2xx counts as ok, so 202 passes as well as 200; 300 does not.
		return statusCode >= RESPONSE_OK && statusCode < RESPONSE_OK + 100;
	}

	public static boolean isError(int statusCode)
	{
		// Every 4xx and 5xx is an error, so 3xx is neither ok nor error.
		return statusCode >= RESPONSE_BAD_REQUEST;
	}
	
	public boolean isAccepted()
	{
		return (m_responseCode == RESPONSE_ACCEPTED);
	}
	
	public boolean isGone()
	{
		return (m_responseCode == RESPONSE_GONE);
	}
	
	public boolean isGatewayTimeout()
	{
		return m_responseCode == RESPONSE_GATEWAY_TIMEOUT;
	}

}
