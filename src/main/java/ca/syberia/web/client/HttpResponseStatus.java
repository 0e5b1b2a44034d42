package ca.syberia.web.client;

/**
 * The status line of an HTTP response: its code and reason phrase, for example 404 "Not Found".
 */
public final class HttpResponseStatus {

	private final int m_responseCode;
	private final String m_responseMessage;

	public HttpResponseStatus(int responseCode, String responseMessage) {
		m_responseCode = responseCode;
		m_responseMessage = responseMessage;
	}

	public int getResponseCode() {
		return m_responseCode;
	}

	/**
	 * @return the reason phrase, for example "Not Found"; empty if the server sent none
	 */
	public String getResponseMessage() {
		return m_responseMessage;
	}

	public String toString() {
		return m_responseCode + " " + m_responseMessage;
	}
}
