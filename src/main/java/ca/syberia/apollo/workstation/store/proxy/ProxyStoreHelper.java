/*
 * Builds HTTP and RDF clients for proxy store requests from one HttpClientFactory, and builds band
 * and time query strings for those requests; retry settings come from the application's HTTP retry
 * configuration.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.range.TimeRange;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.web.QueryString;
import ca.syberia.web.RdfHttpClient;
import ca.syberia.web.RdfHttpClientImpl;

import java.io.IOException;

public class ProxyStoreHelper
{
	private final HttpClientFactory m_clientFactory;
	
    public ProxyStoreHelper (HttpClientFactory httpClientFactory)
    {
    	m_clientFactory = httpClientFactory;
    }

    public HttpClientFactory getHttpClientFactory()
    {
    	return m_clientFactory;
    }
    
	protected GenericHttpClient getHttpClient(final String url) throws Exception
	{
		return getHttpClientFactory().getHttpClient(url);
	}

    protected GenericHttpClient getHttpClient(final String url, final int numRetries, final int retryIntervalMillis) throws IOException
    {
        // Passes numRetries + 1 to the factory, so a request set for 3 retries is created with 4;
        // the non-blocking variant below does the same.
        return getHttpClientFactory().getHttpClient(url, numRetries + 1, retryIntervalMillis);
    }
    
    protected GenericHttpClient getHttpClientNonBlockingResponseBody(final String url,
                                                                     final int numRetries,
                                                                     final int retryIntervalMillis) throws IOException
    {
    	return getHttpClientFactory().getHttpClientNonBlockingResponseBody(url, numRetries + 1, retryIntervalMillis);
    }

    protected RdfHttpClient getRdfHttpClient(final String url) throws Exception
    {
        return new RdfHttpClientImpl(getHttpClient(url));
    }

    protected RdfHttpClient getRdfHttpClient(final String url, final int numRetries, final int retryIntervalMillis) throws IOException
    {
        return new RdfHttpClientImpl(getHttpClient(url, numRetries, retryIntervalMillis));
    }
    
    /**
     * A null band gives an empty query rather than an error, so a request can leave out the band
     * filter.
     */
    static QueryString getQueryStringForBand(BandId bandId)
    {
    	if (bandId == null)
    	{
    		return new QueryString();
    	}
    	else
    	{
    		return new QueryString("bandId", bandId.toString());
    	}
    }
    
    /**
     * Adds the time bounds as startNanos and endNanos only when a range is given; with a null band
     * and a range, the query holds just those two terms.
     */
    static final QueryString getQueryForBandAndTime(BandId bandId, TimeRange time)
    {
    	QueryString query = getQueryStringForBand(bandId);
    	if (time != null)
    	{
    		query.addTerm("startNanos", time.getStart());
    		query.addTerm("endNanos", time.getEnd());
    	}
    	return query;
    }

	/**
	 * Returns the number of milliseconds to wait between HTTP retries
	 */
	public static int getHttpRetryIntervalMillis()
	{
		return HttpRetryConfigurationServiceFinder.get().getHttpRetryIntervalMillis();
	}

	/**
	 * Returns the number of times we should retry an HTTP request
	 */
	public static int getNumHttpRetries()
	{
		return HttpRetryConfigurationServiceFinder.get().getNumHttpRetries();
	}

}
