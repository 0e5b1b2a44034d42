/*
 * Holds one request's return format and servlet response, checks that format, and writes a triples
 * bundle onto the response as Turtle or binary RDF. The two-argument constructor reads the
 * returnFormat parameter and keeps the response, so later calls need no request. validReturnFormat
 * is meant to run first: it turns a missing format into turtle and answers 400 for an unknown one.
 * writeResponseIntoFormatAndSend takes the format as an argument rather than reading the stored
 * one, picks a content type and encoder, and flushes the bytes.
 */
package ca.syberia.apollo.core;

import ca.syberia.apollo.core.store.availability.ErrorResponse;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.BinaryRdfBlockWriter;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * An abstract HTTP request handler
 *
 */

public abstract class GeneralRequestHandler
{
  private static final String TURTLE = "turtle";
  private static final String BRDF = "BRDF";
  private static final String JAVASCRIPT_BRDF = "javaScriptBRDF";
  public static final String RETURN_FORMAT_PARAM = "returnFormat";
  private String m_returnFormat;
  private HttpServletResponse m_response;
  
  public GeneralRequestHandler()
  {
  }
 
  
  public GeneralRequestHandler(HttpServletRequest request, HttpServletResponse response)
  {
	   // The parameter is null when the request omits it; validReturnFormat later replaces that
	   // with turtle.
	   setReturnFormat(request.getParameter(RETURN_FORMAT_PARAM));
	   setResponse(response);
  }

  
  // any format other than turtle is written as BRDF
  public boolean writeResponseIntoFormatAndSend(TriplesBundle triplesBundle, String responseFormat) throws IOException, Exception
  {
    TurtleWriter turtleWriter = null;
    byte[] triplesBytes = null;
    DataOutputStream out = null;

    {
      OutputStream stream = getResponse().getOutputStream();
      out = new DataOutputStream(stream);

      // Matching ignores case, so "Turtle" or "TURTLE" take the Turtle branch.
      if (responseFormat.equalsIgnoreCase(TURTLE))
      {
	  	getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_TURTLE.getString());
	    turtleWriter = new TurtleWriter();
	    turtleWriter.write(triplesBundle, out);
      }
      else
      {
    	// BRDF and javaScriptBRDF differ only in the content type they set; both, and any other
    	// value, get the same block-encoded bytes.
    	if (responseFormat.equalsIgnoreCase(BRDF))
    	{
    		getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF_BLOCK.getString());
    	}
    	else
    	{
    		if (responseFormat.equalsIgnoreCase(JAVASCRIPT_BRDF))
    		{
    			getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_BRDF.getString());
    		}
    	
    	}
	    BinaryRdfBlockWriter brdfWriter = new BinaryRdfBlockWriter();
	    // The whole bundle is encoded into one byte array before any of it is written.
	    triplesBytes = brdfWriter.write(triplesBundle);
	    out.write(triplesBytes);
      }
      // Flushing pushes the buffered bytes to the servlet stream, which is left open.
      out.flush();
    }
    return true;
  }
  
  protected boolean isNotValidFormat()
  {
	  return !(m_returnFormat.equalsIgnoreCase(TURTLE) || m_returnFormat.equalsIgnoreCase(BRDF) || m_returnFormat.equalsIgnoreCase(JAVASCRIPT_BRDF) );
  }
  
  public boolean validReturnFormat() throws Exception
  {
	 // The null check comes first, so isNotValidFormat, which calls equalsIgnoreCase on the stored
	 // value, only ever sees a non-null format.
	 if (getReturnFormat() == null )
	   //let turtle be default value
	   setReturnFormat(GeneralRequestHandler.TURTLE); 
	 else if (isNotValidFormat())
	 {
	     // False tells the caller the 400 error has already been sent and no triples should
	     // follow.
	     ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Wrong returnFormat!");
	     return false;
	 }
	return true;
  }

public String getReturnFormat()
{
	return m_returnFormat;
}


public void setReturnFormat(String format)
{
	m_returnFormat = format;
	// A null format is stored but not logged.
	if (Log.isDebug() && (m_returnFormat != null))
      Log.debug(this, 2, "Parameter sent in request: return format." + m_returnFormat);
}


public HttpServletResponse getResponse()
{
	return m_response;
}


public void setResponse(HttpServletResponse response)
{
	m_response = response;
}
  
  
  

}
