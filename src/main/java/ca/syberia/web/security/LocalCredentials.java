package ca.syberia.web.security;

/**
 * Credentials whose cypher is de-obscured on construction.
 */
public class LocalCredentials extends Credentials {
	
	/**
	 * Constructor that sets the cypher.
	 * @param userid the user id
	 * @param cypher the obscured cypher
	 */
	public LocalCredentials(final String userid, final String cypher) {
		super(userid, SecurityUtils.deObscure(userid, cypher));
	}
}
