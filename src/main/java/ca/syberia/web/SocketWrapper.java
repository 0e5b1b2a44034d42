/*
 * Wraps one connected socket and forwards each call straight to it, exposing only the read
 * timeout, the two streams, the local port and close.
 */
package ca.syberia.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * The connection an HttpClient talks over, as a SocketFactory opened it.
 */
public class SocketWrapper {

    private final Socket m_socket;

    public SocketWrapper(Socket socket) {
        m_socket = socket;
    }

    /**
     * Sets how long a read on the input stream blocks before failing with a timeout; zero waits
     * without limit.
     */
    public void setSoTimeout(int timeoutInMillis) throws SocketException {
        m_socket.setSoTimeout(timeoutInMillis);
    }

    public InputStream getInputStream() throws IOException {
        return m_socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return m_socket.getOutputStream();
    }

    public int getLocalPort() {
        return m_socket.getLocalPort();
    }

    /**
     * Closing the socket also closes both of its streams.
     */
    public void close() throws IOException {
        m_socket.close();
    }
}
