package ca.syberia.np.tokens;

import ca.syberia.np.exception.NPException;

/**
 * A token could not be made, looked up or encoded. Unchecked, like every NPException.
 */
public class TokenException
	extends NPException
{
	public TokenException()
	{
		super();
	}

	public TokenException(String message)
	{
		super(message);
	}

	public TokenException(Throwable cause)
	{
		super(cause);
	}

	public TokenException(String message,
						  Throwable cause)
	{
		super(message, cause);
	}
}
