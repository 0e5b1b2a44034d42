/*
 * Redirects everything written to a response, through either its output stream or its writer, into
 * an in-memory byte buffer, so a forwarded JSP's output can be read back as a String by getString
 * instead of reaching the client.
 */
package ca.syberia.web.controller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StringResponseWrapper extends HttpServletResponseWrapper {
	private static final String UTF_8 = "UTF-8";
	private final ByteArrayOutputStream m_byteArrayOutput = new ByteArrayOutputStream();
	private final StringServletOutputStream m_stringServletOutput = new StringServletOutputStream(m_byteArrayOutput);
	private final PrintWriter m_writer = new PrintWriter(new OutputStreamWriter(m_stringServletOutput, StandardCharsets.UTF_8), true);

	public StringResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	public ServletOutputStream getOutputStream() {
		return m_stringServletOutput;
	}

	public PrintWriter getWriter() {
		return m_writer;
	}

	public String getString() {
		// Characters printed without println can still sit in the writer or its encoder; flushing
		// moves them into the byte buffer before decoding.
		m_writer.flush();
		try {
			return new String(m_byteArrayOutput.toByteArray(), UTF_8);
		} catch (UnsupportedEncodingException e) {
			return e.getMessage();
		}
	}
}
