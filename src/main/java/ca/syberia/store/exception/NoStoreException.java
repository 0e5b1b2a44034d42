package ca.syberia.store.exception;

/**
 * Thrown when no store is open or chosen. Besides the full message it carries a short one, for
 * places with little room such as a status line.
 */
public class NoStoreException extends StoreException
{
	public static final String DEFAULT_MESSAGE = "No store is available.";
	public static final String DEFAULT_SHORT_MESSAGE = "No Store";

	private final String m_shortMessage;

	public NoStoreException()
	{
		this(DEFAULT_MESSAGE, DEFAULT_SHORT_MESSAGE);
	}

	public NoStoreException(String message)
	{
		this(message, DEFAULT_SHORT_MESSAGE);
	}

	public NoStoreException(String message, String shortMessage)
	{
		super(message);
		m_shortMessage = shortMessage;
	}

	public String getShortMessage()
	{
		return m_shortMessage;
	}
}
