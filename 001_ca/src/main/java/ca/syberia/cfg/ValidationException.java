package ca.syberia.cfg;

/**
 * ValidationException is thrown when validation
 * fails.
 */
public class ValidationException extends Exception
{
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
}
