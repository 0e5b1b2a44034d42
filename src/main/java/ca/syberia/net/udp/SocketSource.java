package ca.syberia.net.udp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the datagram socket that several senders and receivers share, and tells them when it is
 * replaced, so they all move to the new socket together.
 */
public class SocketSource
{
    /**
     * Told when the socket of a source is replaced.
     */
    public interface SocketSourceObserver
    {
        void socketChanged() throws SocketException;
    }

    private volatile DatagramSocket m_socket;

    private final List<SocketSourceObserver> m_observers = new CopyOnWriteArrayList<SocketSourceObserver>();

    public DatagramSocket getSocket()
    {
        return m_socket;
    }

    /**
     * Replaces the socket (the old one is left open for its owner to close) and tells every
     * observer. The first observer that fails stops the notification and its exception is thrown.
     */
    public void setSocket(DatagramSocket socket) throws SocketException
    {
        m_socket = socket;
        for (SocketSourceObserver observer : m_observers)
            observer.socketChanged();
    }

    /**
     * Forgets the socket without telling the observers, for an owner that takes the socket away
     * together with them.
     */
    public void clear()
    {
        m_socket = null;
    }

    public void addObserver(SocketSourceObserver observer)
    {
        m_observers.add(observer);
    }

    /**
     * True when a socket is set and still open.
     */
    public boolean isAvailable()
    {
        DatagramSocket socket = m_socket;
        return socket != null && !socket.isClosed();
    }

    public boolean isMulticast()
    {
        return m_socket instanceof MulticastSocket;
    }

    /**
     * The address the socket is connected to, or null when it is not connected or there is none.
     */
    public InetAddress getAddress()
    {
        DatagramSocket socket = m_socket;
        return socket == null ? null : socket.getInetAddress();
    }

    /**
     * The port the socket is connected to, or -1.
     */
    public int getPort()
    {
        DatagramSocket socket = m_socket;
        return socket == null ? -1 : socket.getPort();
    }

    public InetAddress getLocalAddress()
    {
        DatagramSocket socket = m_socket;
        return socket == null ? null : socket.getLocalAddress();
    }

    /**
     * The local port, or -1 when there is no socket.
     */
    public int getLocalPort()
    {
        DatagramSocket socket = m_socket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    public String toString()
    {
        return "SocketSource[" + getAddress() + ":" + getPort() + " local " + getLocalAddress() + ":" + getLocalPort() + "]";
    }
}
