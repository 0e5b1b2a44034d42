package ca.syberia.web;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens the connections of an HttpClient to one host and port.
 */
public class SocketFactory {

    private final String m_host;
    private final int m_port;

    public SocketFactory(String host, int port) {
        m_host = host;
        m_port = port;
    }

    /**
     * Opens a new connection.
     */
    public SocketWrapper getSocket() throws UnknownHostException, IOException {
        return new SocketWrapper(new Socket(m_host, m_port));
    }
}
