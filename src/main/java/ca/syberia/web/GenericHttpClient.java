package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Generic interface to an HTTP client, so that the underlying client
 * implementation can be switched without changing the calling code.
 */
public interface GenericHttpClient {

    /** Make a post with no body */
    abstract void post() throws IOException;

    /** Make a post of the given text */
    abstract void post(String body) throws IOException;

    /** Make a post of the given bytes */
    abstract void post(byte[] dataBuffer, int offset, int length) throws IOException;
    
    /** Make a get, reporting progress to the given monitor */
    abstract void get(ProgressMonitor mon) throws IOException;
    
    /** Make a get */
    abstract void get() throws IOException;

    /** Get the returned bytes as a string */
    abstract String getResponseBodyAsString();

    /** Get the returned bytes as a stream */
    abstract InputStream getResponseBodyAsStream();

    /** Set a particular header */
    abstract void setRequestHeader(String name, String value);

    /** Get the response code */
    abstract int getResponseCode();

    /** Use HTTP 1.0 */
    abstract void setUseHTTPOneDotZero();

    /** Set how long a read from the server may wait, in milliseconds */
    abstract void setSocketTimeout(int timeoutInMillis);

    /** Returns true if received correct response, false otherwise */
    abstract boolean isResultOK();

    /** Returns the URL for which this object was set up */
    abstract URL getUrl();
    
    /** Get the response message */
    abstract String getResponseMessage();

    
    /** Get the content length */
    abstract int getContentLength();

    /** Get the content type */
    abstract String getContentType();
    
    /** End the request */
    abstract void end() throws IOException;

    /**
     * Get the DataBuffer used to receive the data of a get
     */
    public DataBuffer getDataBufferReceived();

}
