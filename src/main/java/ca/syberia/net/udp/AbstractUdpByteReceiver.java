package ca.syberia.net.udp;

import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.LoopRunner;
import ca.syberia.util.criticalservice.WatchdogTimer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives datagrams on the socket of a {@link SocketSource}, on its own thread, and hands the
 * bytes of each to processData. The socket is the source's: when the source replaces it, setup()
 * readies the new one. Receives time out now and then so that stop() is noticed.
 */
public abstract class AbstractUdpByteReceiver extends LoopRunner
{
    private static final int DEFAULT_SO_TIMEOUT = 250; // milliseconds
    private static final String LINUX_IO_PROBLEM = "Resource temporarily unavailable";

    private final SocketSource m_socketSource;
    private DatagramPacket m_packet;
    private boolean m_reportedPortUnreachable = false;
    private int m_numLinuxIoProblems = 0;

    public AbstractUdpByteReceiver(String name, SocketSource socketSource, WatchdogTimer watchdog)
    {
        super(name, watchdog);
        m_socketSource = socketSource;
        setup();
    }

    /**
     * Handles the bytes of one datagram and where it came from.
     */
    public abstract void processData(ByteArray data, InetAddress address, int port) throws Exception;

    /**
     * The largest datagram received.
     */
    public abstract int getUdpBufferSize();

    protected SocketSource getSocketSource()
    {
        return m_socketSource;
    }

    /**
     * The current socket of the source, or null.
     */
    public DatagramSocket getSocket()
    {
        return m_socketSource.getSocket();
    }

    /**
     * Readies the source's current socket: a socket without a receive timeout gets one.
     */
    protected void setup()
    {
        DatagramSocket socket = getSocket();
        if (socket == null)
            return;
        try {
            if (socket.getSoTimeout() == 0)
                socket.setSoTimeout(DEFAULT_SO_TIMEOUT);
        } catch (SocketException e) {
            Log.warning(this, 8, "Could not set the receive timeout of " + m_socketSource, e);
        }
    }

    /**
     * Receives one datagram; waits a while when there is no open socket.
     */
    protected void body()
    {
        DatagramSocket socket = getSocket();
        if (socket == null || socket.isClosed()) {
            sleep(DEFAULT_SO_TIMEOUT);
            return;
        }
        DatagramPacket datagram = getDatagramPacket();
        try {
            socket.receive(datagram);
        } catch (SocketTimeoutException e) {
            return;
        } catch (PortUnreachableException e) {
            if (!m_reportedPortUnreachable) {
                Log.warning(this, 7, "Could not receive from " + m_socketSource + " (will not report this warning again)", e);
                m_reportedPortUnreachable = true;
            }
            return;
        } catch (IOException e) {
            if (LINUX_IO_PROBLEM.equals(e.getMessage())) {
                logLinuxIoReceiveProblem();
            } else if (stayAlive && !socket.isClosed()) {
                Log.warning(this, 6, "Error receiving UDP on " + m_socketSource + ". Resetting socket.", e);
                resetSocket();
            }
            return;
        }
        try {
            processData(new ByteArray(datagram.getData(), datagram.getOffset(), datagram.getLength()),
                        datagram.getAddress(), datagram.getPort());
        } catch (Exception e) {
            Log.error(this, 5, "Error processing datagram from " + datagram.getAddress().getHostAddress() + ':' + datagram.getPort(), e);
        }
    }

    private void logLinuxIoReceiveProblem()
    {
        if (Log.isVerbose()) {
            m_numLinuxIoProblems++;
            if (m_numLinuxIoProblems >= 100) {
                Log.verbose(this, 20, "Encountered " + m_numLinuxIoProblems + " Linux UDP Receive problems");
                m_numLinuxIoProblems = 0;
            }
        }
    }

    /**
     * Replaces a failed socket by a new one on the same local port, through the source, so that
     * everything sharing it moves to the new one. A multicast socket is kept, since a new one would
     * not have joined the groups that its owner joined.
     */
    protected synchronized void resetSocket()
    {
        DatagramSocket socket = getSocket();
        if (socket == null || socket instanceof MulticastSocket)
            return;
        int port = socket.getLocalPort();
        socket.close();
        try {
            m_socketSource.setSocket(new DatagramSocket(port));
            setup();
        } catch (SocketException e) {
            Log.error(this, 9, "Could not open a new socket on port " + port, e);
        }
    }

    private DatagramPacket getDatagramPacket()
    {
        if (m_packet == null || m_packet.getData().length != getUdpBufferSize()) {
            byte[] buffer = new byte[getUdpBufferSize()];
            m_packet = new DatagramPacket(buffer, buffer.length);
        } else {
            m_packet.setLength(m_packet.getData().length);
        }
        return m_packet;
    }
}
