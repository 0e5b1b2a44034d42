package ca.syberia.web.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of an HTTP response into a T.
 *
 * @param <T> the form the body is read into
 */
public interface HttpResponseBuilder<T> {

	/**
	 * Reads the body to its end.
	 *
	 * @param body the body alone, ending where the response ends
	 * @param contentType the Content-Type header of the response, or null if it had none
	 */
	HttpResponse.HttpResponseBody<T> build(InputStream body, String contentType) throws IOException;

}
