package ca.syberia.cfg;

/**
 * ValidationException is thrown when validation
 * fails.
 */
public class ValidationException extends Exception
{
	/**
	 * User-friendly name of the resource that failed, or null when not known yet.
	 */
	private String m_resourceLabel;

	public ValidationException()
	{
		super();
	}

	/**
	 * verify passes the underlying exception's message, which may be null.
	 */
	public ValidationException(String message)
	{
		super(message);
	}

	public ValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The message is the cause's own text.
	 */
	public ValidationException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * A failure of the resource named by resourceLabel.
	 */
	public ValidationException(String resourceLabel, String message)
	{
		super(message);
		m_resourceLabel = resourceLabel;
	}

	public ValidationException(String resourceLabel, String message, Throwable cause)
	{
		super(message, cause);
		m_resourceLabel = resourceLabel;
	}

	public String getResourceLabel()
	{
		return m_resourceLabel;
	}

	public void setResourceLabel(String resourceLabel)
	{
		m_resourceLabel = resourceLabel;
	}

	/**
	 * With a resource label the text reads "label: message", so a user sees which value failed.
	 */
	public String getMessage()
	{
		String message = super.getMessage();
		if (m_resourceLabel == null)
			return message;
		return m_resourceLabel + ": " + message;
	}
}
