/*
 * A TokenException subtype that adds no state. Each of its four constructors only forwards an
 * optional message and cause to the superclass.
 */
package ca.syberia.np.exception;

import ca.syberia.np.tokens.TokenException;

public class TokenAlreadyDefinedException
	extends TokenException
{
	public TokenAlreadyDefinedException()
	{
		super();
	}
	
	public TokenAlreadyDefinedException(String message)
	{
		super(message);
	}
	
	public TokenAlreadyDefinedException(String message, Throwable t)
	{
		super(message, t);
	}
	
	public TokenAlreadyDefinedException(Throwable t)
	{
		super(t);
	}
}
