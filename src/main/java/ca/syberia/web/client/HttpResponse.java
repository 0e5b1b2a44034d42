package ca.syberia.web.client;

/**
 * A complete HTTP response: its status and its body, read into a T.
 *
 * @param <T> the form the body is read into, for example String
 */
public final class HttpResponse<T> {

	/**
	 * The body of a response, as its HttpResponseBuilder read it.
	 */
	public static final class HttpResponseBody<T> {

		private final T m_body;

		public HttpResponseBody(T body) {
			m_body = body;
		}

		public T getBody() {
			return m_body;
		}
	}

	private final HttpResponseStatus m_status;
	private final HttpResponseBody<T> m_body;

	public HttpResponse(HttpResponseStatus status, HttpResponseBody<T> body) {
		m_status = status;
		m_body = body;
	}

	public int getResponseCode() {
		return m_status.getResponseCode();
	}

	public String getResponseMessage() {
		return m_status.getResponseMessage();
	}

	public HttpResponseBody<T> getResponseBody() {
		return m_body;
	}
}
