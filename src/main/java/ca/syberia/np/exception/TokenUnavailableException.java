/*
 * A TokenException subtype that can record the byte token that was missing and build its message
 * from it.
 */
package ca.syberia.np.exception;

import ca.syberia.np.tokens.TokenException;

public class TokenUnavailableException
	extends TokenException
{
	/**
	 * Stays -1 unless the byte constructor ran, so getToken returns -1 for exceptions built from a
	 * cause or message.
	 */
	private byte m_token = -1;
	
	public TokenUnavailableException()
	{
		super();
	}
	
	public TokenUnavailableException(byte token)
	{
		super("Token " + token + " not in dictionary.");
		
		m_token = token;
	}
	
	public TokenUnavailableException(Throwable cause)
	{
		super(cause);
	}
	
	public TokenUnavailableException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public byte getToken()
	{
		return m_token;
	}
}
