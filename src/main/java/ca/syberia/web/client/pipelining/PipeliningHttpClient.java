package ca.syberia.web.client.pipelining;

import ca.syberia.util.DataBuffer;
import ca.syberia.util.Log;
import ca.syberia.web.UserAgent;
import ca.syberia.web.client.HttpMethod;
import ca.syberia.web.client.HttpRequest;
import ca.syberia.web.client.HttpResponse;
import ca.syberia.web.client.HttpResponseHandler;
import ca.syberia.web.client.HttpResponseStatus;
import ca.syberia.web.client.PersistentInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An HTTP/1.1 client that pipelines: it writes each request to one persistent connection
 * without waiting for the responses to earlier ones. A reader thread reads the responses in the
 * order the requests were sent and hands each to the request's handler, with the body in a
 * DataBuffer.
 * <p>
 * The connection is opened by the first request, and again by the next request after it was
 * lost. When the connection fails, every request still waiting for its response fails with the
 * cause. end() lets the waiting responses arrive and then closes the connection.
 */
public class PipeliningHttpClient {

	private static final int DEFAULT_SOCKET_TIMEOUT_MS = 30000;
	private static final int DEFAULT_HTTP_PORT = 80;
	private static final int BUFFER_SIZE = 8192;
	private static final String HTTP_LINE_END = "\r\n";
	private static final String HTTP_VERSION_1_0 = "HTTP/1.0";
	private static final String HTTP_VERSION_1_1 = "HTTP/1.1";
	private static final String HEADER_CONNECTION = "connection";
	private static final String HEADER_CONTENT_LENGTH = "content-length";
	private static final String HEADER_TRANSFER_ENCODING = "transfer-encoding";
	private static final int STATUS_CONTINUE_CLASS = 1;
	private static final int STATUS_NO_CONTENT = 204;
	private static final int STATUS_NOT_MODIFIED = 304;

	private final URL m_url;
	private final int m_logSeverity;
	private int m_socketTimeoutMs = DEFAULT_SOCKET_TIMEOUT_MS;

	private Connection m_connection;
	private boolean m_ended = false;

	/**
	 * @param url the server; requests go to its host and port
	 * @param logSeverity the Log severity at which the client logs opening and closing its
	 *        connections
	 */
	public PipeliningHttpClient(URL url, int logSeverity) {
		m_url = url;
		m_logSeverity = logSeverity;
	}

	public URL getUrl() {
		return m_url;
	}

	/**
	 * Sets how long to wait to connect and, once a request is waiting, for each read of its
	 * response. Applies to connections opened afterwards.
	 */
	public synchronized void setSocketTimeout(int timeoutMs) {
		m_socketTimeoutMs = timeoutMs;
	}

	/**
	 * Sends a request; its response goes to the handler on the reader thread.
	 *
	 * @throws IOException if the client has been ended, or the request could not be written; the
	 *         handler is then not called
	 */
	public void execute(HttpRequest request, HttpResponseHandler<DataBuffer> handler) throws IOException {
		Connection connection;
		synchronized (this) {
			if (m_ended) {
				throw new IOException("The client for " + m_url + " has been ended");
			}
			if (m_connection == null || m_connection.isClosed()) {
				m_connection = new Connection(m_socketTimeoutMs);
			}
			connection = m_connection;
		}
		connection.send(request, handler);
	}

	/**
	 * Accepts no more requests. The connection closes once the responses still due have been
	 * read.
	 */
	public void end() {
		Connection connection;
		synchronized (this) {
			m_ended = true;
			connection = m_connection;
			m_connection = null;
		}
		if (connection != null) {
			connection.shutdown();
		}
	}

	private int getPort() {
		return m_url.getPort() == -1 ? DEFAULT_HTTP_PORT : m_url.getPort();
	}

	/**
	 * One socket, with the handlers of the requests written to it and not yet answered, oldest
	 * first.
	 */
	private final class Connection implements Runnable {

		private final Socket m_socket;
		private final OutputStream m_out;
		private final InputStream m_in;
		private final Object m_writeLock = new Object();
		private final LinkedList<HttpResponseHandler<DataBuffer>> m_pending = new LinkedList<HttpResponseHandler<DataBuffer>>();
		private boolean m_closed = false;
		private boolean m_shutdown = false;

		Connection(int timeoutMs) throws IOException {
			m_socket = new Socket();
			try {
				m_socket.connect(new InetSocketAddress(m_url.getHost(), getPort()), timeoutMs);
				m_socket.setSoTimeout(timeoutMs);
				m_socket.setTcpNoDelay(true);
				m_out = new BufferedOutputStream(m_socket.getOutputStream(), BUFFER_SIZE);
				m_in = new BufferedInputStream(m_socket.getInputStream(), BUFFER_SIZE);
			} catch (IOException e) {
				m_socket.close();
				throw e;
			}
			Log.report(PipeliningHttpClient.this, 1, m_logSeverity, "Connected to " + m_url.getHost() + ':' + getPort());
			Thread reader = new Thread(this, "PipeliningHttpClient " + m_url.getHost() + ':' + getPort());
			reader.setDaemon(true);
			reader.start();
		}

		synchronized boolean isClosed() {
			return m_closed || m_shutdown;
		}

		void send(HttpRequest request, HttpResponseHandler<DataBuffer> handler) throws IOException {
			byte[] message = encode(request);
			// Requests are written in the order their handlers are queued, so responses, which
			// come back in request order, find their handlers.
			synchronized (m_writeLock) {
				synchronized (this) {
					if (m_closed) {
						throw new IOException("The connection to " + m_url.getHost() + ':' + getPort() + " is closed");
					}
					m_pending.addLast(handler);
					notifyAll();
				}
				try {
					m_out.write(message);
					m_out.flush();
				} catch (IOException e) {
					synchronized (this) {
						m_pending.remove(handler);
					}
					close(e);
					throw e;
				}
			}
		}

		void shutdown() {
			boolean idle;
			synchronized (this) {
				m_shutdown = true;
				idle = m_pending.isEmpty();
			}
			if (idle) {
				close(new IOException("The client has been ended"));
			}
		}

		/**
		 * Reads the responses as long as the connection lasts.
		 */
		public void run() {
			while (true) {
				HttpResponseHandler<DataBuffer> handler;
				synchronized (this) {
					while (m_pending.isEmpty() && !m_closed) {
						try {
							wait();
						} catch (InterruptedException e) {
							close(e);
							return;
						}
					}
					if (m_closed) {
						return;
					}
					handler = m_pending.getFirst();
				}

				Response response;
				try {
					response = readResponse(handler);
				} catch (IOException e) {
					close(e);
					return;
				} catch (RuntimeException e) {
					close(e);
					return;
				}

				boolean done;
				synchronized (this) {
					if (m_closed) {
						return;
					}
					m_pending.removeFirst();
					done = m_shutdown && m_pending.isEmpty();
				}
				if (response.m_response != null) {
					try {
						handler.onCompleted(response.m_response);
					} catch (RuntimeException e) {
						Log.warning(PipeliningHttpClient.this, 3, "Response handler failed for " + m_url, e);
					}
				}
				if (!response.m_keepAlive) {
					close(new EOFException("The server closed the connection"));
					return;
				}
				if (done) {
					close(new IOException("The client has been ended"));
					return;
				}
			}
		}

		/**
		 * Closes the socket and fails the requests still waiting for a response.
		 */
		void close(Throwable cause) {
			List<HttpResponseHandler<DataBuffer>> failed;
			synchronized (this) {
				if (m_closed) {
					return;
				}
				m_closed = true;
				failed = new ArrayList<HttpResponseHandler<DataBuffer>>(m_pending);
				m_pending.clear();
				notifyAll();
			}
			try {
				m_socket.close();
			} catch (IOException e) {
				Log.warning(PipeliningHttpClient.this, 4, "Could not close the connection to " + m_url, e);
			}
			Log.report(PipeliningHttpClient.this, 2, m_logSeverity, "Closed the connection to " + m_url.getHost() + ':' + getPort() + ": " + cause.getMessage());
			for (HttpResponseHandler<DataBuffer> handler : failed) {
				try {
					handler.onFailure(cause);
				} catch (RuntimeException e) {
					Log.warning(PipeliningHttpClient.this, 3, "Response handler failed for " + m_url, e);
				}
			}
		}

		private Response readResponse(HttpResponseHandler<DataBuffer> handler) throws IOException {
			String protocol;
			HttpResponseStatus status;
			Map<String, String> headers;
			do {
				String line = readLine();
				// Tolerates blank lines left over after a previous body.
				while (line.length() == 0) {
					line = readLine();
				}
				int firstSpace = line.indexOf(' ');
				if (!line.startsWith("HTTP/") || firstSpace == -1) {
					throw new IOException("Improper HTTP status line: " + line);
				}
				protocol = line.substring(0, firstSpace);
				int secondSpace = line.indexOf(' ', firstSpace + 1);
				String code = secondSpace == -1 ? line.substring(firstSpace + 1) : line.substring(firstSpace + 1, secondSpace);
				String reason = secondSpace == -1 ? "" : line.substring(secondSpace + 1);
				try {
					status = new HttpResponseStatus(Integer.parseInt(code.trim()), reason);
				} catch (NumberFormatException e) {
					throw new IOException("Improper HTTP status code: " + line);
				}
				headers = readHeaders();
				// An interim 1xx response is followed by the real one.
			} while (status.getResponseCode() / 100 == STATUS_CONTINUE_CLASS);

			HttpResponseHandler.State state = handler.onStatusReceived(status);
			if (state == HttpResponseHandler.State.CONTINUE) {
				state = handler.onHeadersReceived(headers);
			}

			boolean keepAlive = isKeepAlive(protocol, headers);
			byte[] body;
			InputStream in = new PersistentInputStream(m_in);
			String transferEncoding = headers.get(HEADER_TRANSFER_ENCODING);
			String contentLength = headers.get(HEADER_CONTENT_LENGTH);
			if (status.getResponseCode() == STATUS_NO_CONTENT || status.getResponseCode() == STATUS_NOT_MODIFIED) {
				body = new byte[0];
			} else if (transferEncoding != null && !"identity".equalsIgnoreCase(transferEncoding.trim())) {
				body = readChunked(in);
			} else if (contentLength != null) {
				try {
					body = readFixed(in, Integer.parseInt(contentLength.trim()));
				} catch (NumberFormatException e) {
					throw new IOException("Improper HTTP content length: " + contentLength);
				}
			} else {
				// Without a length the body ends when the server closes the connection.
				body = readToEnd(in);
				keepAlive = false;
			}
			in.close();

			Response response = new Response();
			response.m_keepAlive = keepAlive;
			if (state == HttpResponseHandler.State.CONTINUE) {
				response.m_response = new HttpResponse<DataBuffer>(status,
						new HttpResponse.HttpResponseBody<DataBuffer>(new DataBuffer(body, body.length)));
			}
			return response;
		}

		private boolean isKeepAlive(String protocol, Map<String, String> headers) {
			String connection = headers.get(HEADER_CONNECTION);
			if (connection != null && connection.toLowerCase().indexOf("close") != -1) {
				return false;
			}
			if (HTTP_VERSION_1_0.equals(protocol)) {
				return connection != null && connection.toLowerCase().indexOf("keep-alive") != -1;
			}
			return true;
		}

		/**
		 * @return the headers by lower-case name; a repeated header's values are joined with ", "
		 */
		private Map<String, String> readHeaders() throws IOException {
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = readLine()).length() > 0) {
				int colon = line.indexOf(':');
				if (colon <= 0) {
					throw new IOException("Improper HTTP header: " + line);
				}
				String name = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				String earlier = headers.get(name);
				headers.put(name, earlier == null ? value : earlier + ", " + value);
			}
			return headers;
		}

		/**
		 * @return the line without its CR LF
		 * @throws EOFException if the connection ends first
		 */
		private String readLine() throws IOException {
			StringBuilder line = new StringBuilder();
			int next;
			while ((next = m_in.read()) != '\n') {
				if (next == -1) {
					throw new EOFException("The server closed the connection");
				}
				line.append((char) next);
			}
			int length = line.length();
			if (length > 0 && line.charAt(length - 1) == '\r') {
				line.setLength(length - 1);
			}
			return line.toString();
		}
	}

	/**
	 * What the reader learnt from one response.
	 */
	private static final class Response {
		/** Null when the handler aborted the response. */
		HttpResponse<DataBuffer> m_response;
		boolean m_keepAlive;
	}

	/**
	 * The request line, headers and body, ready to write.
	 */
	private static byte[] encode(HttpRequest request) throws IOException {
		URL url = request.getUrl();
		String path = url.getFile();
		if (path.length() == 0) {
			path = "/";
		}
		StringBuilder head = new StringBuilder();
		head.append(request.getMethod().name()).append(' ').append(path).append(' ').append(HTTP_VERSION_1_1).append(HTTP_LINE_END);
		head.append("Host: ").append(url.getHost());
		if (url.getPort() != -1 && url.getPort() != DEFAULT_HTTP_PORT) {
			head.append(':').append(url.getPort());
		}
		head.append(HTTP_LINE_END);
		head.append("User-Agent: ").append(UserAgent.getUserAgent()).append(HTTP_LINE_END);
		head.append("Accept: */*").append(HTTP_LINE_END);

		byte[] body = null;
		HttpRequest.HttpRequestBody requestBody = request.getBody();
		if (requestBody != null) {
			ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream(Math.max(requestBody.getContentLength(), 0));
			requestBody.writeTo(bodyBytes);
			body = bodyBytes.toByteArray();
			// A body longer or shorter than declared would put the following responses out of
			// step with their requests.
			if (body.length != requestBody.getContentLength()) {
				throw new IOException("The request body has " + body.length + " bytes, not the "
						+ requestBody.getContentLength() + " it declares");
			}
			head.append("Content-Type: ").append(requestBody.getPostContentType()).append(HTTP_LINE_END);
			head.append("Content-Length: ").append(body.length).append(HTTP_LINE_END);
		} else if (request.getMethod() == HttpMethod.POST) {
			head.append("Content-Length: 0").append(HTTP_LINE_END);
		}
		head.append(HTTP_LINE_END);

		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) {
			message.write(body);
		}
		return message.toByteArray();
	}

	private static byte[] readFixed(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Improper HTTP content length: " + length);
		}
		byte[] body = new byte[length];
		int total = 0;
		while (total < length) {
			int read = in.read(body, total, length - total);
			if (read == -1) {
				throw new EOFException("Read " + total + " of " + length + " bytes of the response");
			}
			total += read;
		}
		return body;
	}

	private static byte[] readChunked(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while (true) {
			String sizeLine = readChunkLine(in);
			int extension = sizeLine.indexOf(';');
			String size = (extension == -1 ? sizeLine : sizeLine.substring(0, extension)).trim();
			int chunkLength;
			try {
				chunkLength = Integer.parseInt(size, 16);
			} catch (NumberFormatException e) {
				throw new IOException("Improper HTTP chunk size: " + sizeLine);
			}
			if (chunkLength == 0) {
				// The trailer headers, if any, end with an empty line.
				while (readChunkLine(in).length() > 0) {
					continue;
				}
				return body.toByteArray();
			}
			body.write(readFixed(in, chunkLength));
			if (readChunkLine(in).length() != 0) {
				throw new IOException("Improper HTTP chunk end");
			}
		}
	}

	private static String readChunkLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int next;
		while ((next = in.read()) != '\n') {
			if (next == -1) {
				throw new EOFException("The server closed the connection within a chunked body");
			}
			if (next != '\r') {
				line.append((char) next);
			}
		}
		return line.toString();
	}

	private static byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		return body.toByteArray();
	}
}
