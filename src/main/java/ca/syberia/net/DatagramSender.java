package ca.syberia.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends datagrams to one destination from a socket bound to any free local port. Replies come
 * back to that socket, which getSocket() shares with a receiver.
 **/
public class DatagramSender
{
    private final InetAddress address;
    private final int remotePort;
    private final DatagramSocket socket;

    /**
     * @param host name or address of the destination
     * @param port port of the destination
     * @throws IOException if the host is unknown or no socket can be opened
     */
    public DatagramSender(String host, int port)
        throws IOException
    {
        address = InetAddress.getByName(host);
        remotePort = port;
        socket = new DatagramSocket();
    }

    /**
     * Sends the bytes as one datagram.
     */
    public void send(byte[] data)
        throws IOException
    {
        socket.send(new DatagramPacket(data, data.length, address, remotePort));
    }

    public DatagramSocket getSocket()
    {
        return socket;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getLocalPort()
    {
        return socket.getLocalPort();
    }

    public int getRemotePort()
    {
        return remotePort;
    }
}
