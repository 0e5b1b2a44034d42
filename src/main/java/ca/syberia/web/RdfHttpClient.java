package ca.syberia.web;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.TriplesBundle;

import java.io.IOException;

/**
 * An HTTP client that sends and reads RDF bundles, choosing the body format by media type.
 */
public interface RdfHttpClient extends GenericHttpClient {

    /**
     * The three media types that RdfHttpClientImpl accepts in setType and recognises as RDF
     * responses. Their values come from PredefinedTokens.
     */
    static final String TYPE_BRDF = PredefinedTokens.MEDIA_TYPE_BRDF.getString();
    static final String TYPE_BRDF_BLOCK = PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString();
    static final String TYPE_TURTLE = PredefinedTokens.MEDIA_TYPE_TURTLE.getString();

    /** Identifies the future requests as using HTTP version 1.0.
     */
    public void setUseHTTPOneDotZero();

    /** 
     * 
     * Determines if the request was successful.
     */
    boolean isResultOK();

    /**
     * Gets the response code the remote server.
     * @return A standard HTTP response code.
     */
    int getResponseCode();

    /** 
     * Gets the response message from the remote client.
     * @return The response message, or <code>null</code>. 
     */
    String getResponseMessage();

    /**
     * Streams the response from the remote server and returns it as a String.
     * @return A String representing the returned data.
     */
    String getResponseBodyAsString();

    /**
     * @return True if the response has some form of entity, ie. the data coming back from the remote server.
     */
    boolean hasContent();

    /**
     * Posts a RDF bundle to the server, written in the type set by <code>setType</code>. Optionally uses <code>setBase</code>.
     * @param bundle The bundle to post.
     */
    void post(TriplesBundle bundle) throws Exception;

    /**
     * Posts an RDF model to the server, written in the type set by <code>setType</code>.
     * @param rdf The model to post.
     */
    void post(RdfModelReadOnly rdf) throws IOException;

    /** Sets the request MIME type to be sent to the server.
    *
    * @see #TYPE_BRDF
    * @see #TYPE_TURTLE
    */
    void setType(String type);

    /** Retrieves a response as an RDF bundle.
     * Only valid after <code>get</code> or <code>post</code> has been called.
     * Uses the base to resolve relative references.
     * @return An RDF bundle.
     * @throws IOException An error occurred reading from the stream or the stream is empty.
     */
    TriplesBundle getResponseRdf() throws IOException;

    /** Sets the request base, used when reading and writing RDF.
    */
    void setBase(String base);

}
