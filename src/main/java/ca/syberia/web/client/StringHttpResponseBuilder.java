/*
 * Reads a whole response body into memory as bytes, then decodes them in one step, so a multi-byte
 * character split across two reads is never broken. getCharset picks the decoder from the
 * Content-Type parameters.
 */
package ca.syberia.web.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Reads a response body as text, in the charset that its Content-Type names, or UTF-8 if it
 * names none.
 */
public class StringHttpResponseBuilder implements HttpResponseBuilder<String> {

	private static final String CHARSET_PARAMETER = "charset=";
	private static final int BUFFER_SIZE = 4096;

	public HttpResponse.HttpResponseBody<String> build(InputStream body, String contentType) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		// Reads until the stream ends; closing the stream is left to the caller.
		while ((read = body.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return new HttpResponse.HttpResponseBody<String>(new String(bytes.toByteArray(), getCharset(contentType)));
	}

	/**
	 * For example "application/json; charset=ISO-8859-1" gives ISO-8859-1. An unknown charset
	 * falls back to UTF-8.
	 */
	static Charset getCharset(String contentType) {
		if (contentType != null) {
			String[] parameters = contentType.split(";");
			// Starts at 1 because part 0 is the media type itself, not a parameter.
			for (int i = 1; i < parameters.length; i++) {
				String parameter = parameters[i].trim();
				// The match ignores case, so CHARSET=utf-8 counts, and only the first charset
				// parameter is used.
				if (parameter.toLowerCase().startsWith(CHARSET_PARAMETER)) {
					// Quotes are dropped, so charset="utf-8" gives utf-8.
					String name = parameter.substring(CHARSET_PARAMETER.length()).replace("\"", "").trim();
					try {
						return Charset.forName(name);
					} catch (IllegalCharsetNameException e) {
						return StandardCharsets.UTF_8;
					} catch (UnsupportedCharsetException e) {
						return StandardCharsets.UTF_8;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
