package ca.syberia.web.security;

import ca.syberia.util.Log;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass of LocalCredentials.
 *  
 */
public class Credentials implements Principal {
	
	private String m_userID; 
	private String m_cypher;
	private String m_hashString;
	private static List m_emptyList = new ArrayList();
	protected List m_keyChain = m_emptyList;
	
	public static final Credentials nonAuthenticated = new Credentials("nonAuthenticatedUser", "nonAuthenticatedCypher");
	
	public Credentials(final String userid, final String cypher) {
		m_cypher = cypher;
		m_userID = userid;
	}
	
	public String getCypher() {
		return m_cypher;
	}

	public String getUserID() {
		return m_userID;
	}
	
	public boolean equals(Object otherGuy) {
	    if (otherGuy == null)
	        return false;
	    
		if (this == otherGuy)
		    return true;

		try 
		{
			final Credentials otherCredential = (Credentials)otherGuy;
			if ((!otherCredential.getUserID().equals(m_userID)) || (!otherCredential.getCypher().equals(getCypher())))
				return false;
			return true;
		}
		catch(ClassCastException e )
		{
			return false;
		}
	}
	
	/**
	 * Retrurns this string in the form: "[10257u8Ad12qjasdf,001duniasalkj]"
	 * @return a  string in the form: "[10257u8Ad12qjasdf,001duniasalkj]"
	 */
	public String toString() {
		return new StringBuffer().append("[").append(getName()).append(",").append(getCypher()).append("]").toString();
	}
	
	public int hashCode() {
		return getHashString().hashCode();
	}
	
	private String getHashString() {
		if (m_hashString == null) {
			m_hashString = new StringBuffer().append(m_userID).append(m_cypher).toString();
		}
		return m_hashString;
	}
	
    /** 
     * Returns the name of this principal.
     *
     * @return the name of this principal.
     */
    public String getName() {
        return m_userID;
    }

	/**
	 * throws an IllegalArgumentException if credentials is null, the password is null or
	 * it is empty String.
	 * 
	 * @param credentials - the object where the password will be extracted from.
	 * @return the password if it is acceptable.
	 * @throws IllegalArgumentException - if the password is null or empty, or if the credentials is null.
	 */
	public static String getPasswordSafely(final Credentials credentials) throws IllegalArgumentException {
		if (credentials == null) {
			final String message = "Credentials must not be null.";
			Log.error(Credentials.class, 1, message);
			throw new IllegalArgumentException(message);
		}
		final String cypher = credentials.getCypher();
		if (cypher == null || cypher.length() == 0) { 
			final String message = "Password must not be null or empty String.";
			throw new IllegalArgumentException(message);
		}	
		return cypher;
	}
	

    /**
     * throws an IllegalArgumentException if credentials is null or String userID is null 
     * or empty String.
     * @param credentials the object containing the userID to be tested.
     * @return string userID
     * @throws IllegalArgumentException if the userID is null or empty, or if the credentials is null.
     */
    public static String getUserIDSafely(final Credentials credentials) throws IllegalArgumentException {
        if (credentials == null) {
            final String message = "Credentials must not be null.";
			Log.error(Credentials.class, 3, message);
            throw new IllegalArgumentException(message);
        }
        final String user = credentials.getUserID();
        if (user == null || user.length() == 0) { 
            final String message = "UserId must not be null or empty String.";
            throw new IllegalArgumentException(message);
        }   
        return user;
    }
}
