package ca.syberia.apollo.core;

import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * <p>Base class for connecting to instrument-like devices via HTTP.
 */
public abstract class AbstractHttpGateway {
  private HttpClientFactory m_clientFactory ;

  protected static final String PROTOCOL = "http://";
  

  /**
  * Create gateway with default timeouts, request retries and retry intervals.
  */
  public AbstractHttpGateway() {
    setHttpClientFactory(new HttpClientFactory());
  }

  /**
  * Set the http client factory. This factory is responsible for creating an HttpClient 
  * when a connection is required.
  */
  public void setHttpClientFactory(HttpClientFactory clientFactory) {
    m_clientFactory = clientFactory;
  }
  
  protected GenericHttpClient getHttpClient(String url) throws MalformedURLException, IOException {
    // Defaults to 3 retries spaced 500 apart. getBinaryRDF passes its own 5 and 250 instead.
    return getHttpClient(url, 3, 500);
  }
  
  protected GenericHttpClient getHttpClient(String url, int numRetries, int retryInterval) throws MalformedURLException, IOException {
    return m_clientFactory.getHttpClient(url, numRetries, retryInterval);
  }

  /**
   * Format the URL so that it can be used by the HttpClient.
   * Confirm that the supplied url contains the correct protocol (http://)
   * and ends with a trailing slash.
   */
  public String getCorrectUrl(String url)
  {
    //--- does the url contain the correct protocol?
    String answer = url ;
    if(!answer.startsWith(PROTOCOL))
    {
      answer = new StringBuffer().append(PROTOCOL).append(url).toString() ;
    }

    //--- does the url end with the correct postfix?
    final char POSTFIX = '/';
    // After the prefix step the string is never empty, so reading the last character cannot go out
    // of range.
    if(answer.charAt(answer.length()-1) != POSTFIX)
    {
      answer = new StringBuffer().append(answer).append(POSTFIX).toString() ;
    }

    return answer ;
  }

  /**
   * Extract the ip address from the url
   */
  public String getIpAddress(String completeUrl)
  {
  	StringBuffer ip = new StringBuffer(completeUrl);

    if(completeUrl.startsWith(PROTOCOL))
    {
    	ip.delete(0, PROTOCOL.length());
    }

    final int portSeparatorIndex = ip.lastIndexOf(":");
    if(portSeparatorIndex > 0)
    {
    	ip.delete(portSeparatorIndex, ip.length());
    }
    else if(ip.charAt(ip.length()-1) == '/')
    {
      ip.delete(ip.length()-1, ip.length());
    }

    return ip.toString() ;
  }


  /**
   * Get the base URL for this gateway. This forms the common part that each request URL must begin
   * with.
   */
  public abstract String getBaseUrl();

  /**
   * Convenience method. Returns the complete URL by combining the base URL with the relativeUrl argument.
   */
  public String createUrl(String relativeUrl)
  {
    return new StringBuffer().append(getBaseUrl()).append(relativeUrl).toString();
  }

  public TriplesBundle getBinaryRDF(String path) {
    try {
      // Anything not starting with "http" is taken as relative to getBaseUrl().
      if (!path.startsWith("http")) {
        path = createUrl(path);
      }
    	
      GenericHttpClient client = getHttpClient(path, 5, 250);
      client.get();
      if (client.getResponseCode() != 200) {
        Log.error(this, 10, "Error getting triples from " + path + ' '
                  + client.getResponseCode() + ' ' + client.getResponseMessage());
        // A non-200 response and any exception both return TriplesBundle.load(1) rather than
        // throwing.
        return TriplesBundle.load(1);
        
      }
      
      BinaryRdfReader reader = new BinaryRdfReader();
      return reader.read( client.getResponseBodyAsStream() );
    }
    catch(Exception e) {
      // This catches URL, IO and RDF parse failures alike.
      Log.error(this, 6, "Error getting triples from " + path, e);
      return TriplesBundle.load(1);
    }
  }

  /**
   * The value comes from the current factory, so replacing it with setHttpClientFactory changes
   * what is reported.
   */
  public String getLastUrlUsed() {
    return m_clientFactory.getLastUrlUsed();
    }
}
