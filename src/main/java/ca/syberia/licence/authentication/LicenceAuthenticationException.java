package ca.syberia.licence.authentication;

/**
 * Thrown when a licence cannot be authenticated, for example when it is missing, its signature
 * does not verify, or it does not belong to this installation.
 */
public class LicenceAuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenceAuthenticationException(String message) {
		super(message);
	}
}
