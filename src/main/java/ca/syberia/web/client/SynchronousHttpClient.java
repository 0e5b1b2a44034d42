package ca.syberia.web.client;

import ca.syberia.web.UserAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a GET to one URL and waits for the whole response, reading its body with an
 * HttpResponseBuilder. The number of requests in progress at once to a host and port can be
 * limited for every client in the application; a request beyond the limit waits for one to end.
 *
 * @param <T> the form the response body is read into
 */
public class SynchronousHttpClient<T> {

	private static final int DEFAULT_TIMEOUT_MS = 30000;

	/**
	 * By "host:port". A host and port with no entry has no limit.
	 */
	private static final Map<String, ConnectionLimit> s_limits = new HashMap<String, ConnectionLimit>();

	private final HttpResponseBuilder<T> m_builder;
	private final URL m_url;

	private HttpURLConnection m_connection;
	private HttpResponseStatus m_status;
	private HttpResponse.HttpResponseBody<T> m_body;

	public SynchronousHttpClient(HttpResponseBuilder<T> builder, URL url) {
		m_builder = builder;
		m_url = url;
	}

	/**
	 * Limits the requests in progress at once to a host and port, for all clients. Requests
	 * already in progress are not affected; a lower limit holds back new ones until enough end.
	 */
	public static void setNumberConcurrentConnectionsToHost(String host, int port, int numberOfConnections) {
		if (numberOfConnections < 1) {
			throw new IllegalArgumentException("At least one connection must be allowed");
		}
		getLimit(host, port, true).setMaximum(numberOfConnections);
	}

	private static ConnectionLimit getLimit(String host, int port, boolean create) {
		String key = host.toLowerCase() + ':' + port;
		synchronized (s_limits) {
			ConnectionLimit limit = s_limits.get(key);
			if (limit == null && create) {
				limit = new ConnectionLimit();
				s_limits.put(key, limit);
			}
			return limit;
		}
	}

	/**
	 * Sends the GET and reads the response; the body is read also for an error status.
	 *
	 * @throws IOException if the request could not be sent or the response read
	 */
	public void get() throws IOException {
		m_status = null;
		m_body = null;
		int port = m_url.getPort() == -1 ? m_url.getDefaultPort() : m_url.getPort();
		ConnectionLimit limit = getLimit(m_url.getHost(), port, false);
		if (limit != null) {
			limit.acquire();
		}
		try {
			end();
			HttpURLConnection connection = (HttpURLConnection) m_url.openConnection();
			m_connection = connection;
			connection.setRequestMethod(HttpMethod.GET.name());
			connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
			connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());

			int code = connection.getResponseCode();
			if (code == -1) {
				throw new IOException("Improper HTTP response from " + m_url);
			}
			String message = connection.getResponseMessage();
			HttpResponseStatus status = new HttpResponseStatus(code, message == null ? "" : message);

			InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				in = new ByteArrayInputStream(new byte[0]);
			}
			try {
				m_body = m_builder.build(in, connection.getContentType());
			} finally {
				in.close();
			}
			m_status = status;
		} finally {
			if (limit != null) {
				limit.release();
			}
		}
	}

	/**
	 * @return the status code of the last response, or -1 if there is none
	 */
	public int getResponseCode() {
		return m_status == null ? -1 : m_status.getResponseCode();
	}

	/**
	 * @return the reason phrase of the last response, or null if there is none
	 */
	public String getResponseMessage() {
		return m_status == null ? null : m_status.getResponseMessage();
	}

	/**
	 * @return true if the last response had a 2xx status
	 */
	public boolean isResultOK() {
		int code = getResponseCode();
		return code >= 200 && code < 300;
	}

	/**
	 * @return the body of the last response, or null if there is none
	 */
	public HttpResponse.HttpResponseBody<T> getResponseBody() {
		return m_body;
	}

	/**
	 * Releases the connection of the last request.
	 */
	public void end() throws IOException {
		if (m_connection != null) {
			m_connection.disconnect();
			m_connection = null;
		}
	}

	/**
	 * Counts the requests in progress to one host and port.
	 */
	private static final class ConnectionLimit {
		private int m_maximum = Integer.MAX_VALUE;
		private int m_inUse = 0;

		synchronized void setMaximum(int maximum) {
			m_maximum = maximum;
			notifyAll();
		}

		synchronized void acquire() throws IOException {
			while (m_inUse >= m_maximum) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while waiting for a connection");
				}
			}
			m_inUse++;
		}

		synchronized void release() {
			m_inUse--;
			notifyAll();
		}
	}
}
