package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.ProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An HTTP client that signs on to the remote server with the user's credentials. Before each
 * request it gets a shared key from the server's key servlet, then sends the request with the
 * user id and the password encrypted with that key, as the factory builds them. The server ties
 * the key to the session, whose cookie the key request brings back.
 */
public class SSOHttpClient implements GenericHttpClient {

    private final String m_urlString;
    private final URL m_url;
    private final AuthenticatingClientFactory m_factory;
    private final Map m_requestHeaders = new HashMap();
    private boolean m_oneDotZero = false;
    /** Applied to each request's client; -1 leaves the client's own default. */
    private int m_socketTimeout = -1;

    /** The client of the last request; null before the first. */
    private GenericHttpClient m_client = null;

    /**
     * Signs on as the client of the current servlet thread.
     */
    public SSOHttpClient(String url) throws IOException {
        this(url, new AuthenticatingClientFactory());
    }

    public SSOHttpClient(String url, AuthenticatingClientFactory factory) throws IOException {
        m_urlString = url;
        m_url = new URL(url);
        m_factory = factory;
    }

    /**
     * Gets a new shared key and sets up the signed-on client for the next request, with the
     * headers set since the last one.
     */
    private GenericHttpClient prepareClient() throws IOException {
        end();
        String sharedKey = getSharedKey();
        GenericHttpClient client = m_factory.getAuthenticatingClient(m_urlString, sharedKey);
        if (m_oneDotZero) {
            client.setUseHTTPOneDotZero();
        }
        if (m_socketTimeout >= 0) {
            client.setSocketTimeout(m_socketTimeout);
        }
        for (Iterator it = m_requestHeaders.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry header = (Map.Entry) it.next();
            client.setRequestHeader((String) header.getKey(), (String) header.getValue());
        }
        // Like HttpClient, headers apply to one request only.
        m_requestHeaders.clear();
        m_client = client;
        return client;
    }

    private String getSharedKey() throws IOException {
        GenericHttpClient keyClient = m_factory.getKeySourceClient(m_urlString);
        try {
            keyClient.get();
            if (!keyClient.isResultOK()) {
                throw new IOException("Could not get the shared key from " + keyClient.getUrl() + ": "
                    + keyClient.getResponseCode() + " " + keyClient.getResponseMessage());
            }
            return keyClient.getResponseBodyAsString().trim();
        } finally {
            keyClient.end();
        }
    }

    public void post() throws IOException {
        prepareClient().post();
    }

    public void post(String body) throws IOException {
        prepareClient().post(body);
    }

    public void post(byte[] dataBuffer, int offset, int length) throws IOException {
        prepareClient().post(dataBuffer, offset, length);
    }

    public void get(ProgressMonitor mon) throws IOException {
        prepareClient().get(mon);
    }

    public void get() throws IOException {
        prepareClient().get();
    }

    public String getResponseBodyAsString() {
        return m_client == null ? "" : m_client.getResponseBodyAsString();
    }

    public InputStream getResponseBodyAsStream() {
        return m_client == null ? new ByteArrayInputStream(new byte[0]) : m_client.getResponseBodyAsStream();
    }

    public void setRequestHeader(String name, String value) {
        m_requestHeaders.put(name, value);
    }

    /**
     * @return the status code of the last response, or -1 before the first request
     */
    public int getResponseCode() {
        return m_client == null ? -1 : m_client.getResponseCode();
    }

    public void setUseHTTPOneDotZero() {
        m_oneDotZero = true;
    }

    public void setSocketTimeout(int timeoutInMillis) {
        m_socketTimeout = timeoutInMillis;
    }

    public boolean isResultOK() {
        return m_client != null && m_client.isResultOK();
    }

    /**
     * @return the URL as given, without the sign-on parameters
     */
    public URL getUrl() {
        return m_url;
    }

    public String getResponseMessage() {
        return m_client == null ? null : m_client.getResponseMessage();
    }

    public int getContentLength() {
        return m_client == null ? -1 : m_client.getContentLength();
    }

    public String getContentType() {
        return m_client == null ? null : m_client.getContentType();
    }

    /**
     * Ends the connection of the last request; its response stays readable.
     */
    public void end() throws IOException {
        if (m_client != null) {
            m_client.end();
        }
    }

    public DataBuffer getDataBufferReceived() {
        return m_client == null ? null : m_client.getDataBufferReceived();
    }
}
