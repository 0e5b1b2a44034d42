package ca.syberia.web.client;

import java.util.Map;

/**
 * Receives a response to a request sent with an asynchronous client, in stages, on the client's
 * reader thread. Either onCompleted or onFailure is called once for each request, unless a stage
 * answers ABORT.
 *
 * @param <T> the form the body is read into
 */
public interface HttpResponseHandler<T> {

	/**
	 * What the client does after a stage.
	 */
	enum State {
		/** Go on reading the response. */
		CONTINUE,
		/** Read the rest of the response, drop it, and call no further stage. */
		ABORT
	}

	State onStatusReceived(HttpResponseStatus status);

	/**
	 * @param headers the response headers, by lower-case name
	 */
	State onHeadersReceived(Map<String, String> headers);

	void onCompleted(HttpResponse<T> response);

	/**
	 * The request could not be sent, or its response could not be read.
	 */
	void onFailure(Throwable cause);

}
