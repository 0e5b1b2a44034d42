package ca.syberia.web.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * One HTTP request: method, URL and an optional body. Built with HttpRequestBuilder; it does not
 * change once built.
 */
public final class HttpRequest {

	/**
	 * The body of a request, written straight to the connection.
	 */
	public interface HttpRequestBody {

		/**
		 * Writes exactly getContentLength() bytes.
		 */
		void writeTo(OutputStream out) throws IOException;

		/**
		 * @return the media type sent as the Content-Type header
		 */
		String getPostContentType();

		/**
		 * @return the number of bytes that writeTo writes
		 */
		int getContentLength();
	}

	private final URL m_url;
	private final HttpMethod m_method;
	private final HttpRequestBody m_body;

	HttpRequest(URL url, HttpMethod method, HttpRequestBody body) {
		m_url = url;
		m_method = method;
		m_body = body;
	}

	public URL getUrl() {
		return m_url;
	}

	public HttpMethod getMethod() {
		return m_method;
	}

	/**
	 * @return the body, or null for a request without one
	 */
	public HttpRequestBody getBody() {
		return m_body;
	}
}
