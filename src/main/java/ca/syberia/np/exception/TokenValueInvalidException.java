/*
 * A TokenException subtype that adds no state or behaviour of its own. Its constructors forward
 * any message and cause unchanged to the superclass.
 */
package ca.syberia.np.exception;

import ca.syberia.np.tokens.TokenException;

public class TokenValueInvalidException
	extends TokenException
{
	public TokenValueInvalidException()
	{
		super();
	}
	
	public TokenValueInvalidException(String message)
	{
		super(message);
	}
	
	public TokenValueInvalidException(String message,
							  Throwable cause)
	{
		super(message, cause);
	}
	
	public TokenValueInvalidException(Throwable cause)
	{
		super(cause);
	}
}
