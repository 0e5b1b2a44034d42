/*
 * A ServletOutputStream that passes each write straight on to the given OutputStream through a
 * DataOutputStream, letting StringResponseWrapper capture byte output in its buffer.
 */
package ca.syberia.web.controller;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class StringServletOutputStream extends ServletOutputStream {

  private final DataOutputStream m_stream;
  
  public StringServletOutputStream(OutputStream output) {
	 m_stream = new DataOutputStream(output);
  }
  
  public void write(int b) throws IOException {
    m_stream.write(b);
  }

  public void write(byte[] b) throws IOException {
    m_stream.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    m_stream.write(b, off, len);
  }
}
