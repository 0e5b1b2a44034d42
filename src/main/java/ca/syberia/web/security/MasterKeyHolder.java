/*
 * Gives each HTTP session one shared key. The key is made on first use and kept as a session
 * attribute, so later calls for that session return the same object.
 */
package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;

public class MasterKeyHolder implements SharedKeyHolder 
{
	protected static final String SHARED_KEY = "sharedKey";
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	public static class SharedKey
	{
		private String m_value;
		
		protected SharedKey(String value)
		{
			m_value = value;
		}
		
		protected String getAsString()
		{
			return m_value;
		}
		
		public String toString()
		{
			return getAsString();
		}
	}
	
	/**
	 * Goes through whatever key holder the global service locator has registered, not necessarily
	 * this class.
	 */
	public static SharedKey getSharedKeyHelper(HttpSession session)
	{
		return ((SecurityLocator)GlobalServiceLocator.getServiceLocator()).getSharedKeyHolder().getSharedKey(session);
	}
	
	public SharedKey getSharedKey(HttpSession session)
	{
		SharedKey answer = (SharedKey)session.getAttribute(SHARED_KEY);
		if (answer == null)
		{
			answer = getNewSharedKey(session);
		}
		return answer;
	}
	private SharedKey getNewSharedKey(HttpSession session) 
	{
		// Mixes the session id with 130 random bits from SecureRandom, written in base 32, and
		// MD5-encodes the result.
		String value = SecurityUtils.md5encode(session.getId() + new BigInteger(130, RANDOM).toString(32));
		SharedKey answer =  new SharedKey(value);
		session.setAttribute(SHARED_KEY, answer);
		return answer;
	}
}
