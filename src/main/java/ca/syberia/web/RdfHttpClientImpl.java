/*
 * Sends RDF over a wrapped GenericHttpClient and reads RDF back from its responses. Posting a
 * bundle or model turns it into bytes with a writer chosen by m_type, and only the bundle form
 * passes m_base. After a request, getResponseRdf checks the result, picks a reader from the
 * response's own Content-Type, and parses the body with m_base. The result is kept in m_rdf. Every
 * get and post clears m_rdf first, so the parse happens at most once per request. The remaining
 * methods pass straight through to the wrapped client.
 */
package ca.syberia.web;

import ca.syberia.rdf.BinaryRdfBlockReader;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfReader;
import ca.syberia.rdf.RdfWriter;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.ProgressMonitor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Wraps a GenericHttpClient and converts bundles to and from the body in the chosen media type. A
 * parsed response bundle is cached until the next get or post.
 */
public class RdfHttpClientImpl implements RdfHttpClient {

    private final GenericHttpClient m_client;
    private String m_base;
    /**
     * Used when no type is given. The two-argument-free constructor never calls setType, so it
     * keeps this value and sets no Content-Type request header.
     */
    private String m_type = TYPE_BRDF;
    /**
     * Null means the current response has not been parsed yet.
     */
    private TriplesBundle m_rdf;

    public RdfHttpClientImpl(GenericHttpClient client) {
        m_client = client;
        m_base = null;
    }

    public RdfHttpClientImpl(GenericHttpClient client, String type) {
        this(client, type, null);
    }

    public RdfHttpClientImpl(GenericHttpClient client, String type, String base) {
        m_client = client;
        m_base = base;
        setType(type);
    }

    public void setBase(String base) {
        m_base = base;
    }

    public void setUseHTTPOneDotZero() {
        m_client.setUseHTTPOneDotZero();
    }

    public void setSocketTimeout(int timeoutInMillis) {
        m_client.setSocketTimeout(timeoutInMillis);
    }

    public void get() throws IOException {
        get(null);
    }

    public void get(ProgressMonitor monitor) throws IOException {
        // Clearing before the request stops a bundle parsed from an earlier response from being
        // returned for this one.
        clearResponse();
        m_client.get(monitor);
    }

    public void post() throws IOException {
        clearResponse();
        m_client.post();
    }
    
    private void clearResponse() {
        m_rdf = null;
    }

    public boolean isResultOK() {
        return m_client.isResultOK() && isContentTypeRdf();
    }

    public int getResponseCode() {
        return m_client.getResponseCode();
    }

    public String getResponseMessage() {
        return m_client.getResponseMessage();
    }

    public String getResponseBodyAsString() {
        return m_client.getResponseBodyAsString();
    }

    /* (non-Javadoc)
     * @see ca.syberia.web.RdfHttpClient#hasContent()
     */
    public boolean hasContent() {
        // m_client is final, so this is only true when the constructor was given null. A content
        // length of zero or less reports no content.
        if (m_client == null)
            return false;
        return m_client.getContentLength() > 0;
    }

    /* (non-Javadoc)
     * @see ca.syberia.web.RdfHttpClient#post(ca.syberia.rdf.TriplesBundle)
     */
    public void post(TriplesBundle rdf) throws Exception {
        clearResponse();
        final RdfWriter writer = getRdfWriter();
        // Only this post passes the base to the writer; the model post at 926 writes without one.
        final byte[] content = writer.write(rdf, m_base); 
        m_client.post(content, 0, content.length);
    }

    /* (non-Javadoc)
     * @see ca.syberia.web.RdfHttpClient#post(ca.syberia.rdf.RdfModelReadOnly)
     */
    public void post(RdfModelReadOnly rdf) throws IOException {
        clearResponse();
        final byte[] content = getRdfWriter().write(rdf);
        m_client.post(content, 0, content.length);
    }

    /* (non-Javadoc)
     * @see ca.syberia.web.RdfHttpClient#setType(java.lang.String)
     */
    public void setType(String type) {
        // A null type is accepted and selects TYPE_BRDF. Any other value must equal one of the
        // three RDF media types, or the call throws with that value as the message.
        if ((type != null) && !isRdfContentType(type)) {
            throw new IllegalArgumentException(type);
        }
        m_type = (type != null) ? type : TYPE_BRDF;
        setRequestHeader("Content-Type", type);
    }
    
    public TriplesBundle getResponseRdf() throws IOException {
        if (m_rdf == null) {
            // isResultOK also requires an RDF content type. So a successful response carrying
            // another type still ends here with an IOException.
            if (!isResultOK()) {
                throw new IOException("Could not read RDF from response!");
            } else {
                InputStream stream = null;
                try {
                    stream = m_client.getResponseBodyAsStream();
                    // The reader follows the server's Content-Type, not m_type. A response typed
                    // TYPE_TURTLE, or an empty one with no type, is read as Turtle.
                    RdfReader reader = getRdfReader();
                    m_rdf = reader.read(stream, m_base);
                } catch (EOFException e) {
                    throw new IOException("Incomplete RDF Document from " + m_client.getUrl());
                }  finally {
                    if (stream != null) {
                        stream.close();
                    }
                }              
            }
        }
        return m_rdf;
    }


    /** True if the response is RDF, or is empty with no content type. */
    private boolean isContentTypeRdf() {
        final String contentType = m_client.getContentType();
        // For example, a response with no Content-Type and a content length of 0 counts as RDF, so
        // an empty successful reply passes isResultOK.
        return isRdfContentType(contentType) || ((contentType == null) && (getContentLength() == 0));
    }

    private boolean isRdfContentType(final String contentType) {
        return (contentType != null) && (contentType.equals(TYPE_BRDF) || contentType.equals(TYPE_TURTLE) || contentType.equals(TYPE_BRDF_BLOCK));
    }

    
    private RdfReader getRdfReader() {
        final String contentType = m_client.getContentType();
        if (TYPE_BRDF.equals(contentType)) {
            return new BinaryRdfReader();
        } else if (TYPE_BRDF_BLOCK.equals(contentType)) {
            return new BinaryRdfBlockReader();
        } else {
            return new TurtleReader();
		}
	}
	
    private RdfWriter getRdfWriter() {
        if (m_type.equals(TYPE_BRDF)) {
            return new BinaryRdfWriter();
        } else if (m_type.equals(TYPE_BRDF_BLOCK)) {
            return new BinaryRdfBlockWriter();
        } else {
            return new TurtleWriter();
		}
	}

    public void end() throws IOException {
        m_client.end();
    }

    public int getContentLength() {
        return m_client.getContentLength();
    }

    public String getContentType() {
        return m_client.getContentType();
    }

    public InputStream getResponseBodyAsStream() {
        return m_client.getResponseBodyAsStream();
    }

    public URL getUrl() {
        return m_client.getUrl();
    }

    public void post(byte[] body, int offset, int length) throws IOException {
        clearResponse();
        m_client.post(body, offset, length);
    }

    public void post(String message) throws IOException {
        clearResponse();
        m_client.post(message);
    }

    public void setRequestHeader(String headerName, String headerVal) {
        m_client.setRequestHeader(headerName, headerVal);
    }

	public DataBuffer getDataBufferReceived() {
		// Always null; unlike the other accessors, this does not delegate to the wrapped client.
		return null;
	}

}
