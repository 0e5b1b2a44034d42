package ca.syberia.web.security;

import ca.syberia.util.Log;

/**
 * Authenticates users by comparing the stored password with the proposed one.
 */
public class ClientAuthenticator implements Authenticator {

	private final static String errorMessage = "Problem Authenticating User.";
 	/**
     * Authenticates using the demeaned password and username.
     * 
	 * @return true if the user is authenticated.
	 */
	public boolean simpleAuthenticate(LocalCredentials userCredentials, Credentials proprosedCredentials) {
		boolean authenticated = false;
		try {
			//check passwords match
			String correctPasswordMd5 = Credentials.getPasswordSafely(userCredentials);
	        String proposedPassword = Credentials.getPasswordSafely(proprosedCredentials);
			
	        final String userID = Credentials.getUserIDSafely(userCredentials);
	        authenticated = authenticate(userID, proposedPassword, correctPasswordMd5);
        } catch (Exception e) {
			Log.error(this, 1, errorMessage, e);
        }
		return authenticated;
	}

	/**
	 * Authenticates using the demeaned password, encoded with the shared key, and username.
	 * 
	 * @return true if the user is authenticated.
	 */
	public boolean singleKeyAuthenticate(LocalCredentials userCredentials, Credentials proprosedCredentials, MasterKeyHolder.SharedKey key) {
		boolean authenticated = false;
		try {
			//check passwords match
			String correctPasswordMd5 = Credentials.getPasswordSafely(userCredentials);
			String singleEncryptedPassword = SecurityUtils.md5encode(correctPasswordMd5, key.getAsString());
	        String proposedPassWord = Credentials.getPasswordSafely(proprosedCredentials);
	        final String userID = Credentials.getUserIDSafely(userCredentials);
	        authenticated = authenticate(userID, proposedPassWord, singleEncryptedPassword);
        } catch (Exception e) {
			Log.error(this, 2, errorMessage, e);
        }
		return authenticated;
	}			
	
	private boolean authenticate(String userID, String proposedPassWord, String correctPassword) {
		final boolean authenticated = correctPassword.equalsIgnoreCase(proposedPassWord);
		if (!authenticated) {
			Log.warning(this, 4, "User failed authentication " + userID);
		}
		return authenticated;
	}
}
