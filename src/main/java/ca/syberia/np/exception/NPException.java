/*
 * An unchecked base exception whose four constructors pass an optional message and cause straight
 * to RuntimeException.
 */
package ca.syberia.np.exception;

public class NPException
	extends RuntimeException
{
	public NPException()
	{
		super();
	}
	
	public NPException(String message)
	{
		super(message);
	}
	
	public NPException(Throwable cause)
	{
		super(cause);
	}
	
	public NPException(String message,
					   Throwable cause)
	{
		super(message, cause);
	}
}
