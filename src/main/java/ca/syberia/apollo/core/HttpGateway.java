package ca.syberia.apollo.core;

import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.util.Log;
import ca.syberia.util.Url;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.RdfHttpClient;
import ca.syberia.web.RdfHttpClientImpl;

import java.io.IOException;
import java.io.InputStream;

/**
* Provides the advanced HTTP REST-like base functionality to other apollo core classes to more easily perform searches and update operations
* 	on remote HTTP REST-like resources (like querying station parameters).  
* It supports both HTTP status codes and RDF-specific results.
*
 */
public class HttpGateway {

	/**
	 * Defaults for the one-argument getHttpClient and getRdf(String). The unit of the wait is
	 * whatever the client factory expects.
	 */
	private static final int DEFAULT_WAIT_BETWEEN_RETRIES = 250;
	private static final int DEFAULT_RETRIES = 5;
	
	private final String m_baseUrl;
	private final String m_rawUrl;
	private HttpClientFactory m_clientFactory;
	

	
	
	public HttpGateway(NetworkInstrument instrument) {
		// A null instrument becomes a null URL, which the constructor below rejects with
		// IllegalArgumentException.
		this(instrument == null ? null : instrument.getUrl());
	}

	
	public HttpGateway(String url) {
		if(url == null)
			throw new IllegalArgumentException("URL must be assigned");
		m_rawUrl = url;
		m_baseUrl = Url.makeAbsoluteHttp(url);
		// Every gateway starts with a default factory, so getHttpClient works unless a caller
		// swaps it with setHttpClientFactory.
		setHttpClientFactory(new HttpClientFactory());
	}

	
	/**
	* Sets the HttpClientFactory to be used by this class.  Such a class knows how to set up the correct implementation of the HTTP client.
	*/
	public void setHttpClientFactory(HttpClientFactory clientFactory) {
		m_clientFactory = clientFactory;
	}


	/**
	* Gets the generic http client for this server.
	*/
	protected GenericHttpClient getHttpClient(String url) throws IOException {
		return getHttpClient(url, DEFAULT_RETRIES, DEFAULT_WAIT_BETWEEN_RETRIES );
	}
	
	
	/**
	* Gets the generic http client for this server.
	* @param numRetries specifies the number of times the http client should try before giving up
	* @param retryInterval specifies the wait time between retry attempts
	*/
	protected GenericHttpClient getHttpClient(String url, int numRetries, int retryInterval) throws IOException{
		return m_clientFactory.getHttpClient(url, numRetries, retryInterval);
	}


	/**
	* Returns the original URL that was passed into this object and used to construct it.
	*/
	public final String getUrl() {
	   return m_rawUrl;
	}

	
	/**
	* Returns the base URL, made absolute from the original URL.
	* It is the URL for the listening service.
	* For example, http://203.0.113.4:9090/
	*/
	public final String getBaseUrl() {
		return m_baseUrl;
	}

	
	/**
	* Adds the given relative URL to the base URL and returns the full URL.
	*/
	public String createUrl(String relativeUrl) {
	   return getBaseUrl() + relativeUrl;
	}
	
	
	/**
	* Gets the RDF that is returned for the given resource.  
	* It should know enough to retrieve the httpcode if there is any error.
	* @param numRetries specifies the number of times the http client should try before giving up
	* @param waitTimeBetweenTries specifies the wait time between retry attempts
	* @return RDF model representing the results; never null
	*/
	protected NmxRdfModel getRdf(String aUrl, int numRetries, int waitTimeBetweenTries) {
		
		String url = aUrl;
		// Absolute http URLs are used as given; anything else is taken as relative to the base
		// URL.
		if(!Url.isHttp(url))
			url  = createUrl(url);
		RdfHttpClient client = null;
		try{
			client = new RdfHttpClientImpl(getHttpClient(url, numRetries, waitTimeBetweenTries));
			client.get();
			// A 200 with an empty body falls through to the fallback model.
			if(client.isResultOK() && client.getContentLength() > 0)
				return RdfModelFactory.loadNmxRdfModel(client.getResponseRdf());
			else{
				int responseCode = client.getResponseCode();
				// This exception is thrown inside the try, so the catch below logs it and returns
				// the fallback model; callers never see it.
				if(responseCode == 404)
					throw new UnsupportedOperationException();
				else if(responseCode != 503 && responseCode != 200)
					Log.error(this, 57, "Problem getting results from " + url + " (" + responseCode + ' ' + client.getResponseMessage() + ')');
				// The failure paths all return this same model, so the method never returns null.
				return RdfModelFactory.loadNmxRdfModel(0);
			}
		}catch(Exception e){
			Log.error(this, 58, "Error getting triples from " + url, e);
			return RdfModelFactory.loadNmxRdfModel(0);
		}finally{
			// The client is null if getHttpClient or the RdfHttpClientImpl constructor threw.
			if(client != null)
				try { client.end(); }catch(IOException e) { Log.error(this, 59, "Could not end client for " + url, e); }
		}
	}
	
	
	
	/**
	* Gets the RDF that is returned for the given resource.  
	* It should know enough to retrieve the httpcode if there is any error.
	* This call will use the default value for retries and the amount of time between tries.
	* @return RDF model representing the results; never null
	*/
	protected RdfModel getRdf(String path){
		return getRdf(path, DEFAULT_RETRIES, DEFAULT_WAIT_BETWEEN_RETRIES);
	}
	

	/**
	* Performs an HTTP get request on the given resource and returns the response body.
	* @return The response body or null if the response was not OK;
	* @throws IOException on error
	* @see GenericHttpClient#isResultOK()
	*/
	protected String getWithResponseString(String aUrl) throws IOException {
		GenericHttpClient client = doGet(aUrl, null);
		if(client.isResultOK())
			return client.getResponseBodyAsString();
		Log.warning(this, 1, "Could not get response for " + aUrl + " (" + client.getResponseCode() + ")");
		return null;
	}


	/**
	* Performs an HTTP get request on the given resource and returns the response body as an InputStream.
	* @return The response body or null if the response was not OK;
	* @throws IOException on error
	* @see GenericHttpClient#isResultOK()
	*/
	protected InputStream getWithResponseStream(String url) throws IOException {
		return getWithResponseStream(url, null);
	}

	
	/**
	* Performs an HTTP get request on the given resource and returns the response body as an InputStream.
	* @return The response body or null if the response was not OK;
	* @throws IOException on error
	* @see GenericHttpClient#isResultOK()
	*/
	protected InputStream getWithResponseStream(String url, ProgressMonitor monitor) throws IOException {
		GenericHttpClient client = doGet(url, monitor);
		if(client.isResultOK()){
			return client.getResponseBodyAsStream();
		}else{
			Log.warning(this, 2, "Could not get response for " + url + "(" + client.getResponseCode() + ")");
			return null;
		}
	}


	// does the actual get
	private GenericHttpClient doGet(String aUrl, ProgressMonitor monitor) throws IOException {
		String url = aUrl;
		if(!Url.isHttp(url))
			url = createUrl(url);
		
		GenericHttpClient client = getHttpClient(url);
		// end() runs before the client is returned. Callers then read status and body from a
		// client that has already ended.
		try { client.get(monitor); }finally { client.end(); }
		return client;
	}

	

	/**
	* Posts data to the given URL (can be partial) and returns the HTTP response code.
	* @throws IOException on error
	*/
	protected final int post(String aUrl, String data) throws IOException {
		String url = aUrl;

		if(!Url.isHttp(url))
			url = createUrl(url);
		
		GenericHttpClient client = getHttpClient(url);
		try{
			// A null body selects the no-argument post.
			if(data == null)
				client.post();
			else
				client.post(data);
		}finally{
			client.end();
		}
		
		return client.getResponseCode();
	}


	/**
	* Posts without data to the given URL (can be partial) and returns the HTTP response code.
	* @throws IOException on error
	*/
	protected final int post(String aUrl) throws IOException {
		return post(aUrl, null);
	}


	/**
	* Posts the given RDF to the given URL and returns the HTTP's result message or null.
	* @return the HTTP's result message or null if there were no error messages.
	* @throws IOException on error
	*/
	protected final String postRdfWithResponseMessage(String aUrl, RdfModelReadOnly rdf) throws IOException {
		// The URL is always prefixed with the base URL, unlike post and getRdf. Pass only a
		// relative path here.
		String url = createUrl(aUrl);
		RdfHttpClient client = new RdfHttpClientImpl(getHttpClient(url));
		try{
			client.post(rdf);
		}finally{
			client.end();
		}
		
		if(client.isResultOK())
			return null;
		String resultMessage = client.getResponseBodyAsString();
		// With no body, the message is built from the status line, e.g. "500 Internal Server
		// Error", or just "500" when there is no reason phrase.
		if(resultMessage == null || resultMessage.length() < 1){
			String responseMessage = client.getResponseMessage();
			resultMessage = client.getResponseCode() + (responseMessage == null ? "" : ' ' + responseMessage);
		}
		return resultMessage;
	}
	

	/**
	* Posts no content to the given URL and returns the HTTP's result message or null.
	* Unlike {@link #post(String)}, this method sets the Content-Length header to 0.
	* @return the HTTP's result message or null if there were no error messages.
	* @throws IOException on error
	*/
	protected final String postUrlWithResponseMessage(String aUrl) throws IOException {
		// The URL is always prefixed with the base URL; an absolute URL would be prefixed too.
		String url = createUrl(aUrl);
		GenericHttpClient client = getHttpClient(url);
		// The header must be set before post() so that it goes out with the request.
		client.setRequestHeader("Content-Length", "0");
		
		try{
			client.post();
		}finally{
			client.end();
		}
		
		if(client.isResultOK())
			return null;
		String resultMessage = client.getResponseBodyAsString();
		if(resultMessage == null || resultMessage.length() < 1){
			String responseMessage = client.getResponseMessage();
			resultMessage = Integer.toString(client.getResponseCode()) + (responseMessage == null ? "" : ' ' + responseMessage);
		}
		return resultMessage;
	}


	/**
	 * Delegates to the factory, so the result reflects the last request made through that factory.
	 */
	public String getLastUrlUsed() {
		return m_clientFactory.getLastUrlUsed();
	}
}
