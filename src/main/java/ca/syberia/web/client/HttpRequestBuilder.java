package ca.syberia.web.client;

import java.net.URL;

/**
 * Builds an HttpRequest. The URL must be set; the method defaults to GET and the body to none.
 */
public class HttpRequestBuilder {

	private URL m_url;
	private HttpMethod m_method = HttpMethod.GET;
	private HttpRequest.HttpRequestBody m_body;

	public HttpRequestBuilder setUrl(URL url) {
		m_url = url;
		return this;
	}

	public HttpRequestBuilder setMethod(HttpMethod method) {
		m_method = method;
		return this;
	}

	public HttpRequestBuilder setBody(HttpRequest.HttpRequestBody body) {
		m_body = body;
		return this;
	}

	/**
	 * @throws IllegalStateException if no URL or method was set
	 */
	public HttpRequest build() {
		if (m_url == null) {
			throw new IllegalStateException("The request needs a URL");
		}
		if (m_method == null) {
			throw new IllegalStateException("The request needs a method");
		}
		return new HttpRequest(m_url, m_method, m_body);
	}
}
