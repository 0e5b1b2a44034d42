package ca.syberia.web;

import ca.syberia.web.security.LocalCredentials;

import java.io.IOException;
import java.net.MalformedURLException;

public class HttpClientFactory {

    private GenericHttpClient m_authClient = null;
    private GenericHttpClient m_Client = null;
    private GenericHttpClient m_RetryClient;
    private String m_lastUrlUsed = null;

    public GenericHttpClient getAuthenticatingClient(String url)
        throws IOException {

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
            return new HttpClient(connectToUrl);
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
            HttpRetryClient httpRetryClient = new HttpRetryClient(new HttpClient(url));
            httpRetryClient.setMaxTries(numRetries);
            httpRetryClient.setTimeBetweenRetriesms(retryInterval);
            return httpRetryClient;
        } else {
            return m_RetryClient;
        }
    }

    public String getLastUrlUsed() {
        return m_lastUrlUsed;
    }

    public void setAuthenticatingClient(GenericHttpClient authClient) {
        m_authClient = authClient;
    }

    public void setHttpClient(GenericHttpClient authClient) {
        m_Client = authClient;
    }

    public void setRetryClient(GenericHttpClient retryClient) {
        m_RetryClient = retryClient;
    }
}
