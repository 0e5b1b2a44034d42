/*
 * Chooses which proxy store implementation to build by probing the remote server over HTTP.
 * createProxyStore sends a GET to the /retrieval/availability/ path and builds
 * VersionTwoProxyStore only when the reply is 404; any other status builds VersionThreeProxyStore.
 * The probe client comes from an injected or lazily created HttpClientFactory and uses 3 retries
 * with an interval of 500 by default.
 */
package ca.syberia.apollo.server.store.proxy;

import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;

public class ProxyStoreFactory {
	
	/**
	 * Retry defaults used by the one-argument getHttpClient, and so by the version probe.
	 */
	private static final int DEFAULT_HTTP_CLIENT_RETRY_INTERVAL = 500;
	private static final int DEFAULT_HTTP_CLIENT_NUMBER_OF_RETRIES = 3;

	private static final String PROTOCOL = "http://";
	
	private HttpClientFactory m_clientFactory;
	
	public ProxyStoreFactory() {
		
	}
	
	public ProxyStore createProxyStore(String ipAddress) throws IOException {
		if (isVersionTwo(ipAddress)) {
			return new VersionTwoProxyStore(ipAddress);
		} else {
			return new VersionThreeProxyStore(ipAddress);			
		}
		
	}

	/**
	 * A status of 200 or 500 both give false; only exactly 404 means version two. An IOException
	 * from the request propagates to createProxyStore.
	 */
	protected boolean isVersionTwo(String ipAddress) throws IOException {

		// need to check the version for the proxied servers
		String path = "/retrieval/availability/";

		String url = createUrl(ipAddress, path);
		
		GenericHttpClient client = getHttpClient(url);
		client.get();

		// a Not Found response means a version two server
		if (client.getResponseCode() != 404) {
			return false;
		} 
		return true;

	}

	/**
	 * Plain concatenation with no separator added, so path must begin with a slash.
	 */
	protected String createUrl(String ipAddress, String path) {
		return PROTOCOL + ipAddress + path;
	}
	
	public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
		m_clientFactory = httpClientFactory;
	}
	
	public HttpClientFactory getHttpClientFactory() {
		// Created on first use, so later calls reuse one factory unless setHttpClientFactory
		// replaces it.
		if (m_clientFactory == null) {
			m_clientFactory = new HttpClientFactory();
		}
		return m_clientFactory;
	}

	protected GenericHttpClient getHttpClient(String url) throws MalformedURLException, IOException {

		return getHttpClient(url, DEFAULT_HTTP_CLIENT_NUMBER_OF_RETRIES, DEFAULT_HTTP_CLIENT_RETRY_INTERVAL);

	}
	
	protected GenericHttpClient getHttpClient(String url, int retries, int retryInterval)
		throws MalformedURLException, IOException {
		
		return getHttpClientFactory().getHttpClient(url, retries, retryInterval);

	}



}
