/*
 * Builds HTTP clients that connect to a URL as a given user. One client fetches a shared key, and
 * the other uses a URL carrying the user ID and the password encrypted with that key. Either
 * client can be replaced by a preset instance, which is then returned whatever URL or key is
 * passed.
 */
package ca.syberia.web;

import ca.syberia.web.security.ClientInfo;
import ca.syberia.web.security.LocalCredentials;
import ca.syberia.web.security.SecurityUtils;
import ca.syberia.web.security.SharedKeyServlet;

import java.io.IOException;

public class AuthenticatingClientFactory {
	private LocalCredentials m_userCredentials;
	
	private GenericHttpClient m_authenticatingClient = null;
	private GenericHttpClient m_keySource = null;
	
	
	
	protected AuthenticatingClientFactory(LocalCredentials userCredentials) {
		if (userCredentials == null) {
			throw new IllegalArgumentException("userCredentials must not be null");
		}
		m_userCredentials = userCredentials;
	}
	
	
	/**
	 * Uses the current session client as the credentials
	 */
	protected AuthenticatingClientFactory() {
		// If ClientInfo returns null, the delegated constructor throws IllegalArgumentException.
		this(ClientInfo.getAuthenticatedClient());
	}
	
	/**
	 *  sets the authenticating client, which overrides authenticating urls
	 */
	protected void setAuthenticatingClient(GenericHttpClient authenticatingClient) {
		m_authenticatingClient = authenticatingClient;
	}
	
	
	/**
	 * Sets the "getKey" client
	 */
	protected void setKeySourceClient(GenericHttpClient keySource) {
		m_keySource = keySource;
	}
	
	protected GenericHttpClient getKeySourceClient(String url) throws IOException {
		// A preset key source ignores the URL, so the same instance serves every target.
		if (m_keySource != null) {
			return m_keySource;
		}
		else {
			return new HttpClient(SharedKeyServlet.getKeyUrl(url));
		}
	}
	
	
	protected GenericHttpClient getAuthenticatingClient(String connectToUrl, String sharedKey) throws IOException {
		// A preset client ignores both arguments, so the same instance is reused for every URL and
		// key.
		if (m_authenticatingClient != null) {
			return m_authenticatingClient;
		}
		else {
			return new HttpClient(getAuthenticatingURL(connectToUrl, sharedKey));
		}
	}
	
	
	
	protected String getAuthenticatingURL(String connectToUrl, String sharedKey) {
		StringBuffer answer = new StringBuffer(connectToUrl);
		// Chooses "?" or "&" depending on whether a query string already exists. For example, "/p"
		// becomes "/p?userid=U&pwcipher=C", and "/p?a=1" becomes "/p?a=1&userid=U&pwcipher=C".
		if (connectToUrl.indexOf("?") < 0) {
			answer.append("?");
		}
		else {
			answer.append("&");
		}
		answer.append("userid");
		answer.append("=");
		answer.append(m_userCredentials.getUserID());
		answer.append("&");
		answer.append("pwcipher");
		answer.append("=");
		
		answer.append(SecurityUtils.doClientSideEncryption(m_userCredentials, sharedKey));
		return answer.toString();
	}
}
