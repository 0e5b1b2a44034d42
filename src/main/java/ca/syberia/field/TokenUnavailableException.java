package ca.syberia.field;

/**
 * The requested token is not in this dictionary.
 */
public class TokenUnavailableException extends TokenException {

	/** The token that was requested but is not in our dictionary. */
	private long m_token = -1;

	public TokenUnavailableException() {
		super();
	}
	public TokenUnavailableException(String s) {
		super(s);
	}
	/**
	 * Only this constructor records the token. With the others, getToken returns -1.
	 */
	public TokenUnavailableException(long token) {
		super("Token " + token + " not in dictionary.");
		m_token = token;
	}
	public TokenUnavailableException(Throwable cause) {
		super(cause);
	}
	public TokenUnavailableException(String s, Throwable cause) {
		super(s, cause);
	}
	
	/** Return the token that was requested but is not in our dictionary.  */
	public long getToken() {
		return m_token;
	}
}
