package ca.syberia.web;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;

/**
 * A <code>HttpClient</code> which wraps a <code>HttpClient</code>, so when a 503 error is returned, the request is retried.  The retries continue for a specified number of times.
 * */
public class HttpRetryClient implements GenericHttpClient {
	
	/**
	 * Counts attempts, not retries: with 3 the request is sent at most three times.
	 */
	private int m_maxTries = 3;
	/**
	 * Pause before each repeat after a 503. With 3 tries and 1000 ms, three 503 replies cost at
	 * least 2000 ms of sleeping, because the first attempt never waits.
	 */
	private long m_timeBetweenRetriesMillis = 1000;
	
	private HttpClient m_client;
	private String m_remoteName = "";
	
	public HttpRetryClient(HttpClient theClient) {
		setHttpClient(theClient);
	}
	
	/**
	 * At least one attempt must always be made, so values below 1 are refused.
	 */
	public void setMaxTries(int maxTries) {
	    if (maxTries < 1) {
	        throw new IllegalArgumentException("maxTries must be at least 1.");
	    }
	    m_maxTries = maxTries;
	}
	
	public void setTimeBetweenRetriesms(long timeBetweenRetriesMillis) {
	    if (timeBetweenRetriesMillis < 0) {
	        throw new IllegalArgumentException("Time between retries must be at least 0ms");
	    }
	    m_timeBetweenRetriesMillis = timeBetweenRetriesMillis;
	}
	
	public void setRemoteEnglishName(String theName) {
		m_remoteName = theName;
	}
	
	/**
	 * Rejecting null here lets every delegating method below use m_client without a null check.
	 */
	public void setHttpClient(HttpClient theClient) {
		if (theClient == null) {
			throw new IllegalStateException("HttpClient must not be null");
		}
		m_client = theClient;
	}
	
   /**
    * The monitor only ever jumps to 100%, and it does so even when get fails.
    */
   public void get(ProgressMonitor monitor) throws IOException {
        try {
            get();
        } finally {
            if (monitor != null) 
                monitor.setPercentDone(100);
        }
       
    }
    
	/** Perform a GET from the server.
	 * */
	public void get() throws IOException {
	    boolean streaming = false;
	    try {
	        // A status of 0 means no attempt yet and forces the first pass. A 0 returned by the
	        // client is repeated like a 503. Any other code, success or error, ends the loop.
	        int statusCode = 0;
	        int numTries = 0;
	        while ((statusCode == 0 || statusCode == 503) && numTries < m_maxTries) {
	            long startTime = 0;
	            if (Log.isDebug()) {
	                startTime = System.currentTimeMillis();
	                Log.debug(this, 1, "Getting from " + m_client.getUrl() + ".  Retry " + numTries + " times.");
	            }
	            // Only a 503 earns a pause, so the first attempt starts at once.
	            if (statusCode == 503) {
	                // We are retrying a 503. Rest for a moment first.
	                try {
	                    Thread.sleep(m_timeBetweenRetriesMillis);
	                } catch (InterruptedException ie) {
	                    // Keep the interrupt status and stop retrying.
	                    Thread.currentThread().interrupt();
	                    break;
	                }
	            }
	            // Close any previous connection before the next attempt.
	            m_client.end();
	            m_client.get();
	            numTries++;
	            statusCode = m_client.getResponseCode();
	            if (Log.isDebug()) {
                    Log.debug(this, 2, "Completed get from " + m_client.getUrl() + " which took " 
                            + (System.currentTimeMillis() - startTime) + "ms.  Status code was " + statusCode);
                }
	        }
	        // A streamed body is read from the open connection after get returns; its reader ends it.
	        streaming = m_client.isNonBlockingResponseBody();
	    } catch (IOException ioe) {
	        // The message names the remote and its URL. The original exception is logged here but
	        // is not attached to the thrown one, so callers see only its message.
	        String message = "Unable to connect with " + m_remoteName + " (" 
            + m_client.getUrl() + ") because: " + ioe.getMessage();
	        Log.error(this, 3, message, ioe);
	        // A refused connection keeps its type, so callers can tell a host that is not there.
	        throw ioe instanceof ConnectException ? new ConnectException(message) : new IOException(message);
	    } finally {
	        // Runs on success and on failure, so the connection is released even when every
	        // attempt fails.
	        if (!streaming)
	            m_client.end();
	    }
	}

    public void post() throws IOException {
        post(null);
    }

    /** Perform a POST to the server.
     * @param message Contains a string to send to the server
     * */
    public void post(String message) throws IOException {
        post(message, null, 0, 0);
    }
    
    /** 
	 * Perform a POST to the server.
	 * 
	 * @param body
	 * @param offset The offset into the <code>body</code>
	 * @param numBytes The number of bytes to write from the <code>body</code>
	 * @throws IOException
	 */
	public void post( byte[] body, int offset, int numBytes ) throws IOException {
	    post(null, body, offset, numBytes);
	}
    
    private void post(String stringBody, byte[] byteBody, int offset, int length) throws IOException {
        try {
            int numTries = 0;
            int responseCode = 0;
            // Same rule as get: only the first pass and 503 responses repeat, up to m_maxTries
            // sends in all.
            while ((responseCode == 0 || responseCode == 503) && numTries < m_maxTries) {
                long startTime = 0;
                if (Log.isDebug()) {
                    startTime = System.currentTimeMillis();
                    Log.debug(this, 4, "Posting to " + m_client.getUrl() + " Try #" + numTries + " of " + m_maxTries + " attempts");
                }
                if (responseCode == 503) {
                    // We are retrying a 503. Rest for a moment first.
                    try {
                        Thread.sleep(m_timeBetweenRetriesMillis);
                    } catch (InterruptedException ie) {
                        // Keep the interrupt status and stop retrying.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                numTries++;
                // Both bodies null sends an empty POST. A string body takes precedence when both
                // are given.
                if (stringBody == null && byteBody == null) {
                    m_client.post();
                } else if (stringBody == null) {
                    m_client.post(byteBody, offset, length);
                } else {
                    m_client.post(stringBody);
                }
                responseCode = m_client.getResponseCode();
                // The connection is ended after every attempt, the last one included, right after
                // its code is read.
                m_client.end();
                if (Log.isDebug()) {
                    Log.debug(this, 5, "Completed post to " + m_client.getUrl() + " in " 
                            + (System.currentTimeMillis() - startTime) + "ms.  Response code is " + responseCode);
                }
            }
        }
        catch (IOException ioe) {
            String message = "Unable to connect with " + m_remoteName;
            Log.error(this, 6, message, ioe);
            throw new IOException(message + " because " + ioe.getMessage());            
        }
        finally {
            m_client.end();
        }
    }

	/** Gets the response body of a GET or POST as a String.
	 * Unsuitable for binary data.
	 * */
	public String getResponseBodyAsString() {
	    return m_client.getResponseBodyAsString();
	}
	
	/** The response body of a GET or POST as an InputStream.
	 * 
	 * */
	public InputStream getResponseBodyAsStream() {
	    return m_client.getResponseBodyAsStream();
	}

	/** Gets the response code of a GET or POST.
	 * Use <code>isResultOK</code> for a more descriptive status.
	 * */
	public int getResponseCode() {
	    return m_client.getResponseCode();
	}

	/** Gets the length reported by the server for a GET or POST.
	 * */
	public int getContentLength() {
	    return m_client.getContentLength();
	}
	
	public String getContentType() {
	    return m_client.getContentType();
	}
	
	/** Determines if the GET or POST was successful or not.
	 * */
	public boolean isResultOK() {
	    return m_client.isResultOK();
	}
	
	/**
	 * Sets a request header for the next request.
	 * 
	 * @param headerName
	 * @param headerVal
	 */
	public void setRequestHeader( String headerName, String headerVal )
	{
	    m_client.setRequestHeader(headerName, headerVal);
	}
	
	/** Identifies the future get and post requests as using HTTP/1.0. */
    public void setUseHTTPOneDotZero() {
        m_client.setUseHTTPOneDotZero();
    }

    public void setSocketTimeout(int timeoutInMillis) {
        m_client.setSocketTimeout(timeoutInMillis);
    }

	
	/** Gets the URL of the remote server being used.
	 * */
	public URL getUrl() {
	    return m_client.getUrl();
	}
	
    public String getResponseMessage() {
        return m_client.getResponseMessage();
    }
    
    /** Releases the internal connection.
     * Usually called once the caller is done retrieving data from the input stream.
     * */
    public void end() throws IOException {
        m_client.end();
    }
    
    public DataBuffer getDataBufferReceived() {
    	return m_client.getDataBufferReceived();
    }
	
}
