/*
 * Sends one HTTP GET or POST at a time over a socket taken from a SocketFactory, writing the
 * request by hand and parsing the status line, headers and body that come back. A caller sets
 * headers and a body, then get or post locks a per-host object and runs sendAndReceive, which
 * connects if needed, sends, clears the request state, waits for data, parses the headers and
 * reads the body into a DataBuffer by Content-Length or by chunks. Set-Cookie values go into a
 * static per-host cookie store shared by every instance and are sent back in later Cookie headers.
 * Request headers and body are cleared after each send, while response fields keep the last
 * response until the next request.
 */
package ca.syberia.web;

import ca.syberia.util.ByteArray;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.client.PersistentInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class HttpClient implements GenericHttpClient
{
    private static final String PATH = "path";
    private static final char EQUALS = '=';
    private static final char SEMI = ';';

    public static final String HTTP_HEADER_HOST = "Host";
    public static final String HTTP_HEADER_CONNECTION = "Connection";
    public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HTTP_HEADER_SET_COOKIE = "Set-Cookie";
    public static final String HTTP_HEADER_COOKIE = "Cookie";

    public static final String HTTP_FORM = "application/x-www-form-urlencoded";

    private static final char HEADER_FIELD_SEPARATOR = ':';
    private static final char TEXT_SPACE = ' ';
    private static final char TEXT_TAB = '\t';

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private static final int INITIAL_BODY_SIZE = 256;
    private static final int DEFAULT_HTTP_PORT = 80;

    private static final String HTTP_VERSION_1_1 = "HTTP/1.1";
    private static final String HTTP_VERSION_1_0 = "HTTP/1.0";
    private static final String HTTP_LINE_END = "\r\n";
    private static final String HTTP_CONNECTION_CLOSE = "Close";

    private static final String USER_AGENT = "NMX HttpClient 1.0";
    private static final String HTTP_ACCEPT_ALL = "*/*";

    private static final String HTTP = "HTTP";
    private static final int RESPONSE_CODE_LENGTH = 3;
    private static final int MINIMUM_HEADER_VALUE_LENGTH = 1;

    private static final int DEFAULT_SOCKET_TIMEOUT = 30000;

    // maps hosts to synchronization objects, so that
    // we don't end up trying to communicate with a given
    // host from two threads at the same time.
    private static Map synchronizedObjects = new HashMap();

    /**
     * Host name to a List of Cookie, shared by every instance so cookies set through one client
     * are sent by any other client for the same host; only the map itself is wrapped as
     * synchronized, not the lists it holds.
     */
    private static Map hostToCookieListMap = Collections.synchronizedMap(new HashMap());

    /**
     * Used by post and get() and whenever sendAndReceive is given a null monitor.
     */
    final private ProgressMonitor m_defaultMonitor
        = new ProgressMonitor("HttpClient");

    private URL m_url;

    private int m_responseCode;
    private String m_responseMessage;
    /**
     * -1 means the response had no usable Content-Length header.
     */
    private int m_contentLength;
    private String m_contentType;
    private String m_method;

    final private Map m_requestHeaders = new HashMap();
    final private Map m_responseHeaders = new HashMap();

    private ByteArrayOutputStream m_bodyStream;
    private ByteArray m_bodyArray;
    private BufferedOutputStream m_outputStream;
    private BufferedInputStream m_inputStream;

    private DataBuffer m_dataBufferReceived;

    private boolean m_connected;
    /**
     * When false, sendAndReceive closes any open socket before each request, so every request uses
     * a new connection.
     */
    private boolean m_persistent;

    /**
     * Also suppresses the default Connection: Close header in sendRequest.
     */
    private boolean m_oneDotZero = false;
    private String m_httpVersion = HTTP_VERSION_1_1;

    private SocketFactory m_socketFactory;
    private SocketWrapper m_socket;
    private int m_socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    
    private String m_host;

    /** The level at which requests and responses are logged. */
    private int m_logLevel = Log.DEBUG;

    /** When set, get and post return after the headers and the body is read from the stream. */
    private boolean m_nonBlockingResponseBody = false;

    /**
     * m_persistent stays false here, so each request opens its own connection.
     */
    public HttpClient(String url)
        throws MalformedURLException
    {
        init(url);
    }

    /**
     * Declares IOException although only URL parsing can fail on this path.
     */
    public HttpClient(String url, boolean persistent)
        throws MalformedURLException, IOException
    {
        m_persistent = persistent;
        init(url);
    }

    /**
     * @param logLevel the Log level at which requests and responses are logged
     */
    public HttpClient(URL url, boolean persistent, int logLevel)
    {
        m_persistent = persistent;
        m_logLevel = logLevel;
        // setUrl must run before setUpSocketFactory, which reads the host and port from the URL.
        setUrl(url);
        setUpSocketFactory();
        clearRequest();
        clearResponse();
    }

    public HttpClient(String url, SocketFactory socketFactory)
        throws MalformedURLException, IOException
    {
        // Set before init so setUpSocketFactory keeps this factory instead of building one from
        // the URL.
        m_socketFactory = socketFactory;
        init(url);
    }

    /**
     * Returns the first String instance stored for a host, so every client talking to equal host
     * names locks the very same object and requests to one host run one at a time; the method is
     * static synchronized so two threads cannot both insert a different instance for a new host.
     */
    protected static synchronized String getSynchronziedObject(String host)
    {
        if(synchronizedObjects.containsKey(host))
            return (String)synchronizedObjects.get(host);
        else {
            synchronizedObjects.put(host, host);
            return host;
        }
    }

    private void init(String url)
        throws MalformedURLException
    {
        setUrl(new URL(url));
        setUpSocketFactory();
        clearRequest();
        clearResponse();
    }

    public void setRequestHeader(String name, String value)
    {
        // Entries live only until the next request is sent, because sendAndReceive calls
        // clearRequest right after sendRequest.
        m_requestHeaders.put(name, value);
    }

    /**
     * With true, get and post read only the status and headers; the body is then read from
     * getResponseBodyAsStream as it arrives, for example a stream of packets that does not end.
     */
    public void setNonBlockingResponseBody(boolean nonBlocking)
    {
        m_nonBlockingResponseBody = nonBlocking;
    }

    public boolean isNonBlockingResponseBody()
    {
        return m_nonBlockingResponseBody;
    }

    /**
     * Changes the version written in the request line; there is no call to switch back to
     * HTTP/1.1.
     */
    public void setUseHTTPOneDotZero()
    {
        m_oneDotZero = true;
        m_httpVersion = HTTP_VERSION_1_0;
    }

    /**
     * Takes no host lock, unlike post; the caller is responsible for not sharing the connection
     * across threads.
     */
    private void postNotSynchronized()
        throws IOException
    {
        setMethod(METHOD_POST);
        sendAndReceive(m_defaultMonitor);
    }

    public void postNotSynchronized(String body)
        throws IOException
    {
        preparePostBody(body);
        postNotSynchronized();
    }

    public void postNotSynchronized(byte[] body, int offset, int length)
        throws IOException
    {
        preparePostBody(body, offset, length);
        postNotSynchronized();
    }

    public void postNotSynchronized(ByteArrayOutputStream body)
        throws IOException
    {
        preparePostBody(body);
        postNotSynchronized();
    }

    /**
     * Sends whatever body was prepared earlier, or none if preparePostBody was not called since
     * the last request.
     */
    public void post()
        throws IOException
    {
        synchronized(getSynchronziedObject(getHost())) {
            postNotSynchronized();
        }
    }

    public void post(String body)
        throws IOException
    {
        preparePostBody(body);
        post();
    }

    public void post(byte[] body, int offset, int length)
        throws IOException
    {
        preparePostBody(body, offset, length);
        post();
    }

    public void post(ByteArrayOutputStream body)
        throws IOException
    {
        preparePostBody(body);
        post();
    }

    /**
     * Encodes the text with the platform default charset, and Content-Length is the encoded byte
     * count, so a non-ASCII character can add more than one to the length; closing the writer
     * flushes its encoder into the byte stream before the size is read. A null body leaves no body
     * and no Content-Length.
     */
    private void preparePostBody(String body)
        throws IOException
    {
        if(body != null) {
            m_bodyStream = new ByteArrayOutputStream(INITIAL_BODY_SIZE);
            OutputStreamWriter osw = new OutputStreamWriter(m_bodyStream);
            osw.write(body);
            osw.close();
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH,
                Integer.toString(m_bodyStream.size()));
       }
    }

    /**
     * The Content-Length is the slice length, not the whole array length.
     */
    private void preparePostBody(byte[] body, int offset, int length)
    {
        if(body != null) {
            m_bodyArray = new ByteArray(body, offset, length);
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH,
                Integer.toString(m_bodyArray.getLength()));
        }
    }

    /**
     * Keeps the caller's stream itself, so writing to it before the request is sent would change
     * the bytes sent without updating Content-Length.
     */
    private void preparePostBody(ByteArrayOutputStream body)
    {
        if(body != null) {
            m_bodyStream = body;
            setRequestHeader(HTTP_HEADER_CONTENT_LENGTH,
                "" + m_bodyStream.size());
        }
    }

    private void getNotSynchronized(ProgressMonitor monitor)
        throws IOException
    {
        setMethod(METHOD_GET);
        sendAndReceive(monitor);
    }

    public void get()
        throws IOException
    {
        get(m_defaultMonitor);
    }

    public void get(ProgressMonitor monitor)
        throws IOException
    {
        // Locks the object shared by all clients for this host, so a second thread using the same
        // host waits until this exchange ends.
        synchronized(getSynchronziedObject(getHost())) {
            getNotSynchronized(monitor);
        }
    }

    /**
     * Also makes the next sendAndReceive reconnect on a persistent client; calling it with no
     * socket does nothing.
     */
    public void end()
        throws IOException
    {
        if(m_socket != null) {
            m_socket.close();
            m_connected = false;
            m_socket = null;
        }
    }

    public String getResponseMessage()
    {
        return m_responseMessage;
    }

    public int getResponseCode()
    {
        return m_responseCode;
    }

    /**
     * Prefers the header value; when there was none, as for a chunked body, falls back to the
     * length of the body actually read, and gives -1 when no body was read.
     */
    public int getContentLength()
    {
        if(m_contentLength > -1)
            return m_contentLength;

        if(getDataBufferReceived() != null)
            return getDataBufferReceived().getLength();
        else
            return -1;
    }

    public String getContentType()
    {
        return m_contentType;
    }

    /**
     * In non-blocking mode this is the live socket stream positioned just after the headers;
     * otherwise it is a copy over the buffered body, or an empty stream when none was read.
     */
    public InputStream getResponseBodyAsStream()
    {
        if(m_nonBlockingResponseBody) {
            return getInputStream();
        }

        DataBuffer dataBuffer = getDataBufferReceived();

        if (dataBuffer == null) {
            return new ByteArrayInputStream(new byte[0], 0, 0);
        } else {
            return new ByteArrayInputStream(
                dataBuffer.getBuffer(), 0, dataBuffer.getLength());
        }
    }

    private InputStream getInputStream()
    {
        return m_inputStream;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    public String getResponseBodyAsString()
    {
        if(getDataBufferReceived() == null)
            return "";
        else
            return new String(getDataBufferReceived().getBuffer(), 0,
                getDataBufferReceived().getLength());
    }

    /**
     * Takes effect at the next connect, not on a socket that is already open.
     */
    public void setSocketTimeout(int timeoutInMillis)
    {
        m_socketTimeout = timeoutInMillis;
    }

    private void connect()
        throws IOException
    {
        setUpSocket();
        // The timeout is set before any read, so a stalled server makes reads fail after
        // m_socketTimeout milliseconds rather than hang.
        m_socket.setSoTimeout(m_socketTimeout);

        m_outputStream = new BufferedOutputStream(
            m_socket.getOutputStream());

        m_inputStream = new BufferedInputStream(
            m_socket.getInputStream());

        m_connected = true;
    }

    private void setUpSocket()
        throws UnknownHostException, IOException
    {
        m_socket = m_socketFactory.getSocket();
    }

    private void setUpSocketFactory()
    {
        if(m_socketFactory == null) {
            int port = getUrl().getPort();
            if(port == -1)
                port = DEFAULT_HTTP_PORT;

            String hostname = getHost();
            m_socketFactory = new SocketFactory(hostname, port);
        }
    }

    private void sendAndReceive(ProgressMonitor aMonitor)
        throws IOException
    {
        // Closing first on a non-persistent client means any earlier socket is dropped, so the
        // following connect always opens a fresh one.
        if(!m_persistent) {
            end();
        }
        if(!m_connected) {
            connect();
        }

        ProgressMonitor monitor = aMonitor;
        if(monitor == null)
            monitor = m_defaultMonitor;

        sendRequest();

        // Cleared right after sending so headers and body of this request are not repeated on the
        // next one.
        clearRequest();

        // wait a limited time for the response to start arriving
        for(int i = 0;
            i < 100 && getInputStream().available() == 0; i++)
        {
            try {
                Thread.sleep(150);
            } catch(InterruptedException exception) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Resets the previous response only now, so its values stay readable until a new one
        // arrives.
        clearResponse();

        getResponse();
        monitor.setPercentDone(5);

        // A Content-Length of 0 skips the body; -1, meaning no header, still goes to DataBuffer.
        // In non-blocking mode the body stays on the stream for getResponseBodyAsStream.
        if(getContentLength() != 0 && !m_nonBlockingResponseBody) {
            // DataBuffer closes what it reads; a persistent connection must stay open.
            DataBuffer dataBuffer = isChunked() ? readChunkedBody() :
                new DataBuffer(m_persistent ? new PersistentInputStream(getInputStream()) : getInputStream(),
                getContentLength(), new ProgressMonitor(monitor, 5, 100));
            setDataBufferReceived(dataBuffer);
        }
        monitor.setPercentDone(100);
    }


    private void clearResponse()
    {
        m_responseCode = -1;
        m_responseMessage = null;
        m_contentLength = -1;
        m_contentType = null;
        m_responseHeaders.clear();
        m_dataBufferReceived = null;
    }

    private void clearRequest()
    {
        m_bodyArray = null;
        m_bodyStream = null;
        m_requestHeaders.clear();
    }

    /**
     * Values set by the caller win over the defaults; a key mapped to null counts as unset.
     */
    private void setRequestHeaderIfBlank(String name, String value)
    {
        if(
            ! m_requestHeaders.containsKey(name) ||
            ( m_requestHeaders.get(name) == null ))
        {
            setRequestHeader(name, value);
        }
    }

    /**
     * Joins every stored cookie for this host as name=value pairs separated by ';' with no space,
     * for example "a=1;b=2"; paths are not sent. A caller-set Cookie header takes precedence.
     */
    private void addRequestCookies()
    {
        List cookieList = (List)hostToCookieListMap.get(getHost());
        if(cookieList != null) {
            StringBuffer cookieBuffer = new StringBuffer();
            boolean needSemi = false;
            for(
                Iterator i = cookieList.iterator();
                i.hasNext(); )
            {
                if(needSemi) {
                    cookieBuffer.append(SEMI);
                } else {
                    needSemi = true;
                }

                Cookie nextCookie = (Cookie)i.next();

                cookieBuffer.append(nextCookie.getName());
                cookieBuffer.append(EQUALS);
                cookieBuffer.append(nextCookie.getValue());
            }

            setRequestHeaderIfBlank(HTTP_HEADER_COOKIE, cookieBuffer.toString());
        }
    }

    private void sendRequest()
        throws IOException
    {
        if(Log.isOn(m_logLevel))
            Log.report(this, 1, m_logLevel,
                ("Sending " + getMethod() + " request: " + getUrl() +
                    " port: " + m_socket.getLocalPort()));

        // Host, User-Agent and Accept defaults are filled in only where the caller gave no value.
        setRequestHeaderIfBlank(HTTP_HEADER_HOST, getHost());
        setRequestHeaderIfBlank(HTTP_HEADER_USER_AGENT, USER_AGENT);
        setRequestHeaderIfBlank(HTTP_HEADER_ACCEPT, HTTP_ACCEPT_ALL);

        // Compares references, which works because setMethod is only passed the two constants. The
        // form Content-Type default applies to bodies from a String or stream, not to byte-array
        // bodies.
        if((getMethod() != METHOD_GET) && (m_bodyStream != null)) {
            setRequestHeaderIfBlank(HTTP_HEADER_CONTENT_TYPE, HTTP_FORM);
        }

        if(!m_persistent && !m_oneDotZero) {
            setRequestHeaderIfBlank(HTTP_HEADER_CONNECTION, HTTP_CONNECTION_CLOSE);
        }

        addRequestCookies();

        // The writer uses the platform default charset; it must be flushed before the body is
        // written so header bytes reach the buffered stream ahead of the body.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(m_outputStream));

        out.print(getRequestFirstLine());

        // The headers come from a HashMap, so their order on the wire is unspecified.
        for(
            Iterator iter = m_requestHeaders.entrySet().iterator();
            iter.hasNext(); )
        {
            Map.Entry header = (Map.Entry)iter.next();
            writeHeader(out, header);
        }

        out.print(HTTP_LINE_END);
        out.flush();


        // If both a stream body and an array body were prepared, only the stream is sent.
        if(m_bodyStream != null) {
            m_bodyStream.writeTo(m_outputStream);
        } else if(m_bodyArray != null) {
            m_outputStream.write(m_bodyArray.getArray(),
                m_bodyArray.getOffset(), m_bodyArray.getLength());
        }

        // Nothing reaches the socket until this flush, since both writers sit on a
        // BufferedOutputStream.
        m_outputStream.flush();
    }

    /**
     * Writes "Name: value \r\n", with a space after the value; the capacity 5 covers the colon,
     * the two spaces and the two line-end characters.
     */
    private void writeHeader(PrintWriter out, Map.Entry header)
    {
        String key = header.getKey().toString();
        String value = header.getValue().toString();

        StringBuffer buffer =
            new StringBuffer(
                5 + key.length() + value.length());
        buffer.append(key);
        buffer.append(HEADER_FIELD_SEPARATOR);
        buffer.append(TEXT_SPACE);
        buffer.append(value);
        buffer.append(TEXT_SPACE);
        buffer.append(HTTP_LINE_END);

        out.print(buffer.toString());
    }

    private String getRequestFirstLine()
    {
        String url = getUrl().getFile();
        if(url.length() == 0)
            url = "/";
        StringBuffer buffer = new StringBuffer(
            8 + m_httpVersion.length() + url.length());
        buffer.append(getMethod());
        buffer.append(TEXT_SPACE);
        buffer.append(url);
        buffer.append(TEXT_SPACE);
        buffer.append(m_httpVersion);
        buffer.append(HTTP_LINE_END);

        return buffer.toString();
    }

    /**
     * Reads byte by byte, each byte cast to one char, so nothing past the line end is consumed and
     * the body stays on the stream for later reads. A trailing '\r' is dropped; at end of stream
     * whatever was read, possibly "", is returned.
     */
    private String readResponseLine()
        throws IOException
    {
        StringBuffer line = new StringBuffer();
        int next;

        while((next = getInputStream().read()) != -1) {
            if(next == '\n') {
                if(line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                    line.delete(line.length() - 1, line.length());
                }
                break;
            } else {
                line.append((char)next);
            }
        }

        return line.toString();
    }

    private void storeResponseCookie()
    {
        addRequestCookie(getResponseCookie());
    }

    private void getResponse()
        throws IOException
    {
        /* get response code */
        String line = readResponseLine();
        int index;
        int index2;
        if(Log.isOn(m_logLevel))
            Log.report(this, 2, m_logLevel,
                "Got Response: [" + line + "].  Line length: " + line.length());

        // Accepts any line starting with "HTTP" in any case and containing a space. For "HTTP/1.1
        // 200 OK" the space is at 8, the code is "200" from 9 to 12, and the message is " OK" with
        // its leading space kept.
        if(line == null ||
            (! line.toUpperCase().startsWith(HTTP)) ||
            (index = line.indexOf(TEXT_SPACE)) == -1 ||
            (index + RESPONSE_CODE_LENGTH > line.length()))
        {
            throw new IOException("Improper HTTP response header: " + line);
        }

        index2 = index + 1;

        try {
            m_responseCode = Integer.parseInt(
                line.substring(index2, index2 + RESPONSE_CODE_LENGTH));
        } catch(NumberFormatException exception1) {
            throw new IOException("Improper HTTP response code: " + line);
        }

        m_responseMessage = line.substring(index2 + RESPONSE_CODE_LENGTH);

        while(true) {
            line = readResponseLine();

            // The empty line ends the header block; the body, if any, starts right after it.
            if((line == null) || (line.equals(""))) {
                break;
            }

            index =
                line.indexOf(HEADER_FIELD_SEPARATOR);

            // A header line needs a colon followed by at least one character.
            if((index == -1) ||
                (index + 1 +
                MINIMUM_HEADER_VALUE_LENGTH > line.length()))
            {
                throw new IOException(
                    "Improper HTTP response header: " + line);
            }

            // Names are lower-cased so later lookups are case-insensitive; a repeated name keeps
            // only its last value.
            String name = line.substring(0, index).toLowerCase();
            String value = line.substring(index + 1);

            while(value.length() > 0 &&
                ((value.charAt(0) == TEXT_SPACE) ||
                (value.charAt(0) == TEXT_TAB)))
            {
                value = value.substring(1);
            }

            m_responseHeaders.put(name, value);
            // The cookie is stored as each Set-Cookie line is seen, so every such line reaches the
            // cookie store even though the header map keeps only the last one.
            if(name.equals(HTTP_HEADER_SET_COOKIE.toLowerCase()))
                storeResponseCookie();
        }

        setContentLengthFromHeaders();
        setContentTypeFromHeaders();
    }

    /**
     * True when the body comes in chunks, as an HTTP/1.1 server sends a reply of unknown length
     * on a connection that stays open.
     */
    private boolean isChunked()
    {
        String value = (String)m_responseHeaders.get("transfer-encoding");
        return value != null && value.trim().equalsIgnoreCase("chunked");
    }

    /**
     * Reads a chunked body: each chunk's hexadecimal size line, its bytes and a line end, up to
     * the chunk of size 0 and the trailer lines after it.
     */
    private DataBuffer readChunkedBody()
        throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while(true) {
            String line = readResponseLine();
            // Chunk extensions after ';' are dropped before the hexadecimal size is parsed, so
            // "1a;x=y" gives 26 bytes.
            int end = line.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((end == -1 ? line : line.substring(0, end)).trim(), 16);
            } catch(NumberFormatException exception) {
                throw new IOException("Improper HTTP chunk size: " + line);
            }
            if(size == 0)
                break;
            byte[] chunk = new byte[size];
            // Loops because one read may return fewer bytes than asked for; end of stream before
            // the chunk is complete is an error.
            for(int read = 0; read < size; ) {
                int count = getInputStream().read(chunk, read, size - read);
                if(count == -1)
                    throw new IOException("HTTP chunk ends early");
                read += count;
            }
            body.write(chunk, 0, size);
            // Consumes the line end that follows each chunk's data.
            readResponseLine();
        }
        // After the zero-size chunk, reads trailer lines up to and including the empty line so the
        // stream sits at the next response.
        while(readResponseLine().length() > 0) {
            // the trailer headers are not used
        }
        return new DataBuffer(body.toByteArray(), body.size());
    }

    private void setContentTypeFromHeaders() {
        String value = (String)m_responseHeaders.get(
            HTTP_HEADER_CONTENT_TYPE.toLowerCase());

        if(value != null) {
            m_contentType = value;
        } else {
            m_contentType = null;
        }
    }
    private void setContentLengthFromHeaders()
    {
        String value = (String)m_responseHeaders.get(
            HTTP_HEADER_CONTENT_LENGTH.toLowerCase());

        if(value != null) {
            try {
                // An unparsable value is logged and treated like a missing header, -1.
                m_contentLength = Integer.parseInt(value.trim());
            } catch(NumberFormatException exception) {
                if(Log.isError())
                    Log.error(this, 5,
                        "Improper HTTP response content length: " + value,
                        exception);
                m_contentLength = -1;
            }
        } else {
            m_contentLength = -1;
        }
    }

    private String getMethod()
    {
        return m_method;
    }

    private void setMethod(String method)
    {
        m_method = method;
    }

    public URL getUrl()
    {
        return m_url;
    }

    /**
     * The cached host is the key for the host lock, the cookie store and the default Host header.
     */
    private void setUrl(URL url)
    {
        m_url = url;

        m_host = m_url.getHost();
    }

    public String getHost()
    {
        return m_host;
    }

    /**
     * Replaces any stored cookie of the same name for this host, whatever its path, and appends
     * the new one at the end; null is ignored.
     */
    public void addRequestCookie(Cookie cookie)
    {
        if(cookie == null) {
            return;
        }

        List cookieList = (List)hostToCookieListMap.get(getHost());
        if(cookieList == null) {
            cookieList = new ArrayList();
            hostToCookieListMap.put(getHost(), cookieList);
        } else {
            for(Iterator i = cookieList.iterator(); i.hasNext(); ) {
                Cookie nextCookie = (Cookie)i.next();
                if(nextCookie.getName().equals(cookie.getName())) {
                    i.remove(); // loses nextCookie.
                }
            }
        }

        // adding the new cookie.
        cookieList.add(cookie);
    }

    /**
     * Parses only the last Set-Cookie header kept for the response, taking name and value plus a
     * path attribute; other attributes are ignored. For "id=42; Path=/app; HttpOnly" the first ';'
     * is at 5 and '=' at 2, giving name "id" and value "42", and the case-insensitive search for
     * "path" from 5 finds 7, giving the path "/app".
     */
    public Cookie getResponseCookie()
    {
        Cookie answer = null;

        String cookieText = (String)m_responseHeaders.get(
            HTTP_HEADER_SET_COOKIE.toLowerCase());

        if(cookieText != null) {
            int semiIndex = cookieText.indexOf(SEMI);
            if(semiIndex == -1)
                semiIndex = cookieText.length();
            int equalsIndex = cookieText.indexOf(EQUALS);

            int pathIndex =
                cookieText.toLowerCase().indexOf(PATH, semiIndex);
            int pathValueBeginIndex =
                cookieText.indexOf(EQUALS, pathIndex) + 1;
            int pathValueEndIndex =
                cookieText.indexOf(SEMI, pathValueBeginIndex);
            if(pathValueEndIndex == -1)
                pathValueEndIndex = cookieText.length();

            String cookieName = cookieText.substring(0, equalsIndex);
            String cookieValue = cookieText.substring(
                equalsIndex + 1, semiIndex);
            String cookiePath = pathIndex == -1 ? null : cookieText.substring(
                pathValueBeginIndex, pathValueEndIndex);

            answer = new Cookie(cookieName, cookieValue);
            if(cookiePath != null)
                answer.setPath(cookiePath);
        }

        return answer;
    }

    /**
     * Null before any request, after a response with Content-Length 0, and in non-blocking mode.
     */
    public DataBuffer getDataBufferReceived()
    {
        return m_dataBufferReceived;
    }

    private void setDataBufferReceived(DataBuffer bytesReadFromInputStream)
    {
        m_dataBufferReceived = bytesReadFromInputStream;
    }

    /**
     * True only for 200 to 299, so 204 passes and 304 does not.
     */
    public static boolean isResultOK(int responseCode)
    {
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * False before any response and right after clearResponse, since the code is then -1.
     */
    public boolean isResultOK()
    {
        return isResultOK(getResponseCode());
    }

}
