package ca.syberia.web.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from a stream that belongs to a persistent connection. Closing this stream does not
 * close the one it reads from, so a reader that closes its input when done, such as DataBuffer,
 * leaves the connection open for the next request. Reads after close fail.
 */
public class PersistentInputStream extends FilterInputStream {

	private boolean m_closed = false;

	public PersistentInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		checkOpen();
		return super.read();
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		checkOpen();
		return super.read(buffer, offset, length);
	}

	public long skip(long count) throws IOException {
		checkOpen();
		return super.skip(count);
	}

	public int available() throws IOException {
		checkOpen();
		return super.available();
	}

	/**
	 * Leaves the underlying stream open.
	 */
	public void close() {
		m_closed = true;
	}

	private void checkOpen() throws IOException {
		if (m_closed) {
			throw new IOException("Stream closed");
		}
	}
}
