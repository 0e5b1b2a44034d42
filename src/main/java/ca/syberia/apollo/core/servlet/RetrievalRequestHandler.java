/*
 * Records one retrieval request's remote host, full URL and chosen return format, and serializes
 * an RDF model to the servlet response as Turtle or binary RDF. The request constructor checks the
 * returnFormat parameter case-insensitively against the three format names and defaults to Turtle
 * when the parameter is absent. The no-argument constructor leaves the response null, so
 * writeResponseIntoFormatAndSend needs an instance built from a request.
 */
package ca.syberia.apollo.core.servlet;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneWriter;
import ca.syberia.rdf.turtle.TurtleWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RetrievalRequestHandler {
    public static final String RETURN_FORMAT_PARAM = "returnFormat";
    public static final String FORMAT_TURTLE = "turtle";
    public static final String FORMAT_BRDF = "BRDF";
    public static final String FORMAT_JAVASCRIPT_BRDF = "javaScriptBRDF";


    private final String m_returnFormat;
    private final HttpServletResponse m_response;
    private final String m_remoteHost;
    private final String m_requestUrl;


    public RetrievalRequestHandler() {
        m_remoteHost = null;
        m_requestUrl = null;
        m_returnFormat = FORMAT_TURTLE;
        m_response = null;
    }

    public RetrievalRequestHandler(HttpServletRequest request, HttpServletResponse response) {


        m_remoteHost = request.getRemoteHost();
        String queryString = request.getQueryString();
        m_requestUrl = request.getRequestURL() + (queryString == null ? "" : "?" + queryString);

        String returnFormat;
        returnFormat = ServletHelper.parseOptional(request, RETURN_FORMAT_PARAM);
        if (returnFormat != null) {
            if (!isValidFormat(returnFormat)) {
                // An unknown value such as "xml" fails construction instead of falling back to
                // Turtle, while a case variant such as "brdf" passes.
                throw new IllegalArgumentException("Unknown returnFormat:" + returnFormat);
            }
        }
        // The format is kept as the caller typed it, not normalised to the constant's case.
        m_returnFormat = (returnFormat == null ? FORMAT_TURTLE : returnFormat);

        m_response = response;
    }

    public boolean areParametersValid() { return true;
    }


    /**
     * Uses the responseFormat argument, not the stored return format, matching case-insensitively;
     * it always returns true, and write failures surface as IOException.
     */
    public boolean writeResponseIntoFormatAndSend( RdfModelReadOnly bundle, String responseFormat) throws IOException{
        TurtleWriter turtleWriter = null;
        DataOutputStream out = null;

        OutputStream stream = getResponse().getOutputStream();
        out = new DataOutputStream(stream);


        if (responseFormat.equalsIgnoreCase(FORMAT_TURTLE)) {
            getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_TURTLE.getString());
            turtleWriter = new TurtleWriter();
            turtleWriter.write(bundle, out);
        } else {
            // default to BRDF
            if (responseFormat.equalsIgnoreCase(FORMAT_BRDF)) {
                getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString());
            }else if (responseFormat.equalsIgnoreCase(FORMAT_JAVASCRIPT_BRDF)) {
                getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF.getString());
            }
            BinaryRdfBlockOneWriter brdfWriter = new BinaryRdfBlockOneWriter();
            byte[] triplesBytes = brdfWriter.write(bundle);
            out.write(triplesBytes);
        }
        // The stream is flushed but not closed here.
        out.flush();
        return true;

    }

    private boolean isValidFormat(String returnFormat) {
        if (returnFormat.equalsIgnoreCase(FORMAT_TURTLE) ||
                returnFormat.equalsIgnoreCase(FORMAT_BRDF) ||
                returnFormat.equalsIgnoreCase(FORMAT_JAVASCRIPT_BRDF)){
            return true;
        }
        else return false;
    }

    public String getReturnFormat() {
        return m_returnFormat;
    }

    public HttpServletResponse getResponse() {
        return m_response;
    }

    public String getRemoteHost() {
        return m_remoteHost;
    }

    public String getRequestUrl() {
        return m_requestUrl;
    }
}
