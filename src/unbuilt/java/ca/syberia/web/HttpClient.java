package ca.syberia.web;

import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpClient
{
    public static final String
            HTTP_HEADER_HOST         = "Host",
            HTTP_HEADER_CONNECTION   = "Connection",
            HTTP_HEADER_USER_AGENT   = "User-Agent",
            HTTP_HEADER_ACCEPT       = "Accept",
            HTTP_HEADER_CONTENT_TYPE = "Content-Type",
            HTTP_FORM                = "application/x-www-form-urlencoded",
            TURTLE_DOC               = "application/turtle";

    private static final String
            HEADER_FIELD_SEPARATOR   = ":",
            TEXT_SPACE               = " ",
            TEXT_TAB                 = "\t";
    private static final String
            METHOD_GET               = "GET",
            METHOD_POST              = "POST";
    private static final int
            INITIAL_BODY_SIZE        =     256,    // 256 bytes
            DEFAULT_HTTP_PORT        =      80;
    private static final String
            HTTP_VERSION_1_1         = "HTTP/1.1",
            HTTP_VERSION_1_0         = "HTTP/1.0",
            HTTP_LINE_END            = "\r\n",
            HTTP_CONNECTION_CLOSE    = "Close";
    private static final String
            USER_AGENT               = "NMX HttpClient 1.0",
            HTTP_ACCEPT_ALL          = "*/*",
            HTTP                     = "HTTP";
    private static final int
            RESPONSE_CODE_LENGTH          = 3,
            MINIMUM_HEADER_VALUE_LENGTH   = 1;
    private static final String
            HTTP_HEADER_CONTENT_LENGTH     = "Content-Length";
    private static final int
            SOCKET_TIMEOUT                = 30 * 1000;

    // Per-host lock objects
    private static Map synchronizedObjects = new HashMap();

    private URL            m_url;
    private Socket         m_socket;
    private int            m_responseCode;
    private String         m_responseMessage;
    private int            m_contentLength;
    private String         m_method;
    private Map            m_requestHeaders  = new HashMap();
    private Map            m_responseHeaders = new HashMap();
    private ByteArrayOutputStream           m_bodyStream;
    private ByteArray      m_bodyArray;
    private BufferedOutputStream            m_outputStream;
    private BufferedInputStream             m_inputStream;
    private DataBuffer     m_dataBufferReceived;
    private boolean        m_connected       = false;
    private boolean        m_persistent;
    private boolean        m_oneDotZero = false;
    private String         m_httpVersion = HTTP_VERSION_1_1;

    protected static synchronized String getSynchronziedObject(String host){
        // check to see if the host has been synchronized in this VM
        if( synchronizedObjects.containsKey(host) ) {
            return (String)(synchronizedObjects.get(host));
        } else {
            synchronizedObjects.put(host, host);
            return host;
        }
    }
    /**
     * Construstor Creates an HttpConnection to the specified URL.
     * To reuse the connection it must be persistent
     * @param url The URL to bind to.
     * @exception java.net.MalformedURLException If the URL is invalid.
     * @exception java.io.IOException Thrown if there is an I/O error.
     */
    public HttpClient(String url) throws MalformedURLException, IOException {
        setUrl(new URL(url));
        clearRequest();
        clearResponse();
    }

    /**
     * Constructor. Creates an HttpConnection to the specified URL.
     * @param url The URL to bind to.
     * @exception java.net.MalformedURLException If the URL is invalid.
     * @exception java.io.IOException Thrown if there is an I/O error.
     */
    public HttpClient(String url, boolean persistent) throws MalformedURLException, IOException {
        m_persistent = persistent;
        setUrl(new URL(url));
        clearRequest();
        clearResponse();
    }

    /**
     * Adds a header value to the supplied request. If an header already exists with the same name
     * it will be overwritten with this value.
     * @param name The name of the header.
     * @param value The header value.
     */
    public void setRequestHeader(String name, String value) {
        m_requestHeaders.put(name, value);
    }

    public void setUseHTTPOneDotZero() {
        m_oneDotZero = true;
        m_httpVersion = HTTP_VERSION_1_0;
    }

    // Post methods which, unlike post(), are not synchronized. post() and get()
    // synchronize on the per-host object returned by getSynchronziedObject().

    /**
     * Sends an http POST not synchronized
     */
    public void postNotSynchronized() throws IOException {
        setMethod(METHOD_POST);
        sendAndReceive();
    }

    public void postNotSynchronized(String body) throws IOException {
        preparePostBody(body);
        postNotSynchronized();
    }

    public void postNotSynchronized(byte[] body, int offset, int length) throws IOException {
        preparePostBody(body, offset, length);
        postNotSynchronized();
    }

    public void postNotSynchronized(ByteArrayOutputStream body) throws IOException {
        preparePostBody(body);
        postNotSynchronized();
    }


    /**
     * Sends an http POST
     */
    public void post() throws IOException {
        if(Log.isDebug()) Log.debug(this, 4, "In post: " + getUrl());
        synchronized(getSynchronziedObject(getHost())){
            postNotSynchronized();
        }
    }

    /**
     * Sends a POST with the specified body.
     * @param body The body to send with the POST.
     */
    public void post(String body) throws IOException {
        preparePostBody(body);
        post();
    }

    /**
     * Sends a POST with the specified body byte array.
     * @param body The body to send with the POST.
     */
    public void post(byte[] body, int offset, int length) throws IOException {
        preparePostBody(body, offset, length);
        post();
    }

    public void post(ByteArrayOutputStream body) throws IOException {
        preparePostBody(body);
        post();
    }

    private void preparePostBody(String body) throws IOException {
        if (body != null)
        {
            m_bodyStream = new ByteArrayOutputStream(INITIAL_BODY_SIZE);
            OutputStreamWriter osw = new OutputStreamWriter(m_bodyStream);
            // Write body to outputstream.
            osw.write(body);
            osw.close();
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH, "" + m_bodyStream.size());
        }
    }

    private void preparePostBody(byte[] body, int offset, int length) {
        if (body != null)
        {
            m_bodyArray = new ByteArray(body, offset, length);
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH,"" + m_bodyArray.getLength());
        }
    }

    private void preparePostBody(ByteArrayOutputStream body) {
        if (body != null)
        {
            m_bodyStream = body;
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH,"" + m_bodyStream.size());
        }
    }

    // Get method which, unlike get(), is not synchronized.


    /**
     * Sends a GET request.
     */
    public void getNotSynchronized() throws IOException {
        setMethod(METHOD_GET);
        sendAndReceive();
    }

    /**
     * Sends a GET request.
     */
    public void get() throws IOException {
        if(Log.isDebug()) Log.debug(this, 3, "In get: " + getUrl());
        synchronized(getSynchronziedObject(getHost())){
            getNotSynchronized();
        }
    }


    /**
     * Close the connection
     * @throws IOException
     */
    public void end() throws IOException {
       if (m_socket != null) {
         m_socket.close();
         m_socket = null;
       }
       m_connected = false;
    }

    /**
     * Gets the response message.
     */
    public String getResponseMessage() { return m_responseMessage; }

    /**
     * Gets the response code.
     */
    public int getResponseCode() { return m_responseCode; }

    /**
     * Gets the content length of the response.
     * A value of -1 indicates that the content length was not returned.
     */
    public int getContentLength() { return m_contentLength; }

    /**
     * Gets an input stream containing the body of the HTTP response.
     */
    public InputStream getResponseBodyAsStream() {
        if (getDataBufferReceived() == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        return new ByteArrayInputStream(getDataBufferReceived().getBuffer());
    }

    private InputStream getInputStream() {
        return m_inputStream;
    }

    public String getResponseBodyAsString() {
        if (getDataBufferReceived() == null) {
            return "";
        }
        return new String(getDataBufferReceived().getBuffer(), 0, getDataBufferReceived().getLength());
    }


    private void connect() throws IOException {
        int port = getUrl().getPort();
        if (port == -1) {
            port = DEFAULT_HTTP_PORT;
        }

        String hostname = getHost();
        m_socket = new Socket(hostname, port);
        m_socket.setSoTimeout(SOCKET_TIMEOUT);
        m_outputStream = new BufferedOutputStream(m_socket.getOutputStream());
        m_inputStream  = new BufferedInputStream(m_socket.getInputStream());
        m_connected = true;
    }

    private void sendAndReceive() throws IOException {
        if (!m_persistent) {
            end();
        }
        if (!m_connected) {
            connect();
        }

        sendRequest();
        clearRequest();

        // Loop until the server has responed or until we have paused approximately 15 seconds to process
        // the output of this thread.
        int sleepCnt=0;
        int counts=100;
        int pauseduration = 150;
        while( sleepCnt < counts && m_inputStream.available()==0){
            try{ Thread.sleep(pauseduration); }
            catch (InterruptedException el){ Thread.currentThread().interrupt(); break; }
            sleepCnt++;
        }

        clearResponse();
        getResponse();
        // Retrieve the response body
        if (getContentLength() != 0) {
            DataBuffer dataBuffer = new DataBuffer(getInputStream(), getContentLength());
            setDataBufferReceived(dataBuffer);
        }
    }

    private void clearResponse() {
        m_responseCode = -1;
        m_responseMessage = null;
        m_contentLength   = -1;
        m_responseHeaders.clear();
        m_dataBufferReceived = null;
    }

    private void clearRequest() {
        m_bodyArray = null;
        m_bodyStream = null;
        m_requestHeaders.clear();
    }

    private void setRequestHeaderIfBlank(String name, String value) {
        if (!m_requestHeaders.containsKey(name)) {
            setRequestHeader(name, value);
        }
    }

    private void sendRequest() throws IOException {
        if (Log.isDebug()) Log.debug(this, 1, "Sending request: " + getUrl() + " port: " + m_socket.getLocalPort());

        // Set the standard HTTP headers
        setRequestHeaderIfBlank(HTTP_HEADER_HOST, getHost());
        setRequestHeaderIfBlank(HTTP_HEADER_USER_AGENT, USER_AGENT);
        setRequestHeaderIfBlank(HTTP_HEADER_ACCEPT, HTTP_ACCEPT_ALL);
        setRequestHeaderIfBlank(HTTP_HEADER_CONTENT_TYPE, HTTP_FORM);
        if (!m_persistent && !m_oneDotZero) {
            setRequestHeaderIfBlank(HTTP_HEADER_CONNECTION, HTTP_CONNECTION_CLOSE);
        }

        PrintWriter out = new PrintWriter(new OutputStreamWriter(m_outputStream));

        // Write the request line and headers
        out.print(getMethod() + TEXT_SPACE + (getUrl().getFile().length() == 0 ? "/" : getUrl().getFile()) + TEXT_SPACE + m_httpVersion + HTTP_LINE_END);
        // Write the request headers
        for(Iterator iter = m_requestHeaders.entrySet().iterator(); iter.hasNext();) {
            Map.Entry header = (Map.Entry)iter.next();
            out.print("" + header.getKey() + HEADER_FIELD_SEPARATOR + TEXT_SPACE + header.getValue() + TEXT_SPACE + HTTP_LINE_END);
        }
        out.print(HTTP_LINE_END);
        out.flush();

        // Write the message body, if any
        if(m_bodyStream != null ){
            m_bodyStream.writeTo(m_outputStream);
        }
        else if( m_bodyArray != null ){
            m_outputStream.write( m_bodyArray.getArray(), m_bodyArray.getOffset(), m_bodyArray.getLength());
        }
        m_outputStream.flush();
    }

    private String readResponseLine() throws IOException {
        int next;
        StringBuffer line = new StringBuffer();

        // Read one line.  Check for EOF.
        while (true) {
            next = m_inputStream.read() ;
            if (next == -1) break;
            if (next == '\n') {
                if (line.length() > 0 && line.charAt( line.length()-1) == '\r')
                    line.delete( line.length()-1, line.length());
                break;
            }
            line.append((char) next);
        }
        return line.toString();
    }

    private void getResponse() throws IOException {
        String line = readResponseLine();
        if (Log.isDebug()) Log.debug(this, 2, "Got Response: [" + line + "].  Line length: " + line.length());

        // First line fits rfc2068 -- "HTTP-Version SP Status-Code SP Reason-Phrase CRLF"
        int index;
        if (line == null || !line.toUpperCase().startsWith(HTTP) || ( (index = line.indexOf(TEXT_SPACE)) == -1) || (index + RESPONSE_CODE_LENGTH > line.length()) ) {
            throw new IOException("Improper HTTP response header: " + line);
        }

        // Get the response code
        index++;
        try {
            m_responseCode = Integer.parseInt(line.substring(index, index + RESPONSE_CODE_LENGTH));
        } catch (NumberFormatException codeException) {
            throw new IOException("Improper HTTP response code: " + line);
        }

        // Get the response message
        m_responseMessage = line.substring(index + RESPONSE_CODE_LENGTH);

        // Read headers, one per line
        while (true) {
            line = readResponseLine();

              // header fields are separated by key: value pairs
            if (line == null || line.equals("")) {
                break;
            } else if ( (index = line.indexOf(HEADER_FIELD_SEPARATOR)) == -1 || (index + HEADER_FIELD_SEPARATOR.length() + MINIMUM_HEADER_VALUE_LENGTH > line.length())) {
                throw new IOException("Improper HTTP response header: " + line);
            } else {
                String name = line.substring(0, index).toLowerCase();
                // Skip spaces and tabs that separate the ':' and the value
                String value = line.substring(index + HEADER_FIELD_SEPARATOR.length());
                while (value.startsWith(TEXT_SPACE) || value.startsWith(TEXT_TAB)) {
                    value = value.substring(1);
                }
                m_responseHeaders.put(name, value);
            }
        }

        String value = (String) m_responseHeaders.get( HTTP_HEADER_CONTENT_LENGTH.toLowerCase() );
        if (value != null) {
            try {
                m_contentLength = Integer.parseInt(value.trim());
            } catch (NumberFormatException exception) {
                if (Log.isError()) Log.error(this, 5, "Improper HTTP response content length: " + value, exception );
                m_contentLength = -1;
            }
        } else {
            m_contentLength = -1;
        }
    }


    /**
     * Gets the HTTP method to use.
     */
    private String getMethod() {
        return m_method;
    }

    /**
     * Sets the HTTP method to use.
     */
    private void setMethod(String method) {
        m_method = method;
    }

    /**
     * Gets the URL.
     */
    public URL getUrl() {
        return m_url;
    }


    /**
     * Sets the URL associated with this connection.
     * @param url The URL to use.
     */
    private void setUrl(URL url) {
        m_url = url;
    }

    public String getHost() { return getUrl().getHost(); }


    /**
     * Gets the HTTP response body. This will be binary data.
     */
    public DataBuffer getDataBufferReceived() {
        return m_dataBufferReceived;
    }


    /**
     * Sets the HTTP response body. This will be binary data.
     * @param dataBuffer The DataBuffer to set for the received response body.
     */
    private void setDataBufferReceived(DataBuffer dataBuffer) {
        m_dataBufferReceived = dataBuffer;
    }
}
