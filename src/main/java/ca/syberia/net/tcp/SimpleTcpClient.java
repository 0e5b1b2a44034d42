package ca.syberia.net.tcp;

import ca.syberia.util.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a server that the client only reads from. The connection is made when the
 * client is created; reading the end of the stream closes it.
 **/
public class SimpleTcpClient
{
    private final Socket socket;
    private final InputStream input;

    /**
     * Connects to the server.
     *
     * @param host the server
     * @param port its port
     * @param timeoutMillis the longest the connection and each read may take
     * @throws IOException if the connection cannot be made in time
     */
    public SimpleTcpClient(InetAddress host, int port, int timeoutMillis)
        throws IOException
    {
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            input = socket.getInputStream();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Reads what has arrived, up to the length of the buffer, into the buffer.
     *
     * @return the number of bytes read; 0 once the server has closed the connection
     * @throws IOException if the read fails or times out
     */
    public int readBytes(ByteArray receiveBuffer)
        throws IOException
    {
        int count = input.read(receiveBuffer.getArray(), receiveBuffer.getOffset(), receiveBuffer.getLength());
        if (count < 0) {
            disconnect();
            return 0;
        }
        return count;
    }

    /**
     * True while the connection is open.
     */
    public boolean isConnected()
    {
        return socket.isConnected() && !socket.isClosed();
    }

    public void disconnect()
        throws IOException
    {
        socket.close();
    }
}
