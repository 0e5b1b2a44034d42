/*
 * Hands out HTTP clients: each getter returns the client injected through its matching setter if
 * one is set, and otherwise builds a new one for the given URL. There are three injectable slots:
 * authenticating, plain and retrying. Every getter records its URL for getLastUrlUsed, even when
 * it returns an injected client and otherwise ignores that URL. The persistence flag is fixed at
 * construction and passed to each HttpClient the factory builds.
 */
package ca.syberia.web;

import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.net.MalformedURLException;

public class HttpClientFactory {

    /**
     * Once set, both authenticating getters return this client, so their url and credentials
     * arguments only update m_lastUrlUsed.
     */
    private GenericHttpClient m_authClient = null;
    private GenericHttpClient m_Client = null;
    private GenericHttpClient m_RetryClient;
    /**
     * Null until a getter is first called, then overwritten on every getter call, whichever client
     * is returned.
     */
    private String m_lastUrlUsed = null;
    private final boolean m_persistent;

    /**
     * The clients made close their connection after each request.
     */
    public HttpClientFactory() {
        this(false);
    }

    /**
     * @param persistent true for clients that keep their connection open between requests
     */
    public HttpClientFactory(boolean persistent) {
        m_persistent = persistent;
    }

    public GenericHttpClient getAuthenticatingClient(String url)
        throws IOException {

        m_lastUrlUsed = url;

        if (m_authClient == null) {
            return new SSOHttpClient(url);
        } else {
            return m_authClient;
        }
    }

    public GenericHttpClient getAuthenticatingClient(String url, LocalCredentials credentials)
        throws IOException {

        m_lastUrlUsed = url;

        if (m_authClient == null) {
            return new SSOHttpClient(url, new AuthenticatingClientFactory(credentials));
        } else {
            return m_authClient;
        }
    }

    public GenericHttpClient getHttpClient(String connectToUrl) throws Exception {
        m_lastUrlUsed = connectToUrl;

        if (m_Client == null) {
            return new HttpClient(connectToUrl, m_persistent);
        } else {
            return m_Client;
        }
    }

    public GenericHttpClient getHttpClient(String url, int numRetries,
                                           int retryInterval)
        throws MalformedURLException,
               IOException {

        m_lastUrlUsed = url;

        if (m_RetryClient == null) {
            // Retry settings apply only to a newly built client; an injected retry client is
            // returned unchanged, and numRetries and retryInterval are ignored.
            HttpRetryClient httpRetryClient = new HttpRetryClient(new HttpClient(url, m_persistent));
            httpRetryClient.setMaxTries(numRetries);
            httpRetryClient.setTimeBetweenRetriesms(retryInterval);
            return httpRetryClient;
        } else {
            return m_RetryClient;
        }
    }

    /**
     * Like getHttpClient with retries, but get returns once the headers are read, and the body is
     * read from getResponseBodyAsStream as it arrives.
     */
    public GenericHttpClient getHttpClientNonBlockingResponseBody(String url, int numRetries,
                                                                  int retryInterval)
        throws MalformedURLException,
               IOException {

        m_lastUrlUsed = url;

        // No injected slot is checked here, so each call builds a new HttpClient and retry
        // wrapper, even after setRetryClient.
        HttpClient client = new HttpClient(url, m_persistent);
        client.setNonBlockingResponseBody(true);
        HttpRetryClient httpRetryClient = new HttpRetryClient(client);
        httpRetryClient.setMaxTries(numRetries);
        httpRetryClient.setTimeBetweenRetriesms(retryInterval);
        return httpRetryClient;
    }

    public String getLastUrlUsed() {
        return m_lastUrlUsed;
    }

    public void setAuthenticatingClient(GenericHttpClient authClient) {
        m_authClient = authClient;
    }

    /**
     * Fills the slot read by getHttpClient(String); setting null makes that getter build a new
     * HttpClient on each call again.
     */
    public void setHttpClient(GenericHttpClient authClient) {
        m_Client = authClient;
    }

    public void setRetryClient(GenericHttpClient retryClient) {
        m_RetryClient = retryClient;
    }
}
