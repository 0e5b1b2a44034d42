/*
 * Sends and receives discovery datagrams over UDP. The destination address decides the mode: a
 * multicast address gives multicast sockets that join the group, and any other address gives plain
 * datagram sockets. The constructor resolves the destination and the local host address and tries
 * to open the listen socket on the configured port. Later calls lazily retry it, and the send
 * socket is opened lazily on port + 1. Received packets from the local host are dropped unless
 * setLocal(true) was called, and close() releases whichever sockets exist.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpDiscoveryTransport implements DiscoveryTransport
{
    private final InetAddress m_localHost;
    private final String      m_networkInterface;
    private final InetAddress m_destination;
    private final int         m_port;

    private DatagramSocket    m_sendSocket;
    private DatagramSocket    m_listenSocket;

    /**
     * When this is false, receiveMessage returns null for any packet whose source equals
     * m_localHost.
     */
    private boolean           m_processLocal = false;  // by default, ignore messages from localhost
    /**
     * Counts failed listen-socket attempts so that repeated retries from receiveMessage don't
     * flood the log.
     */
    private int               m_numListenInitErrors = 0;

    public UdpDiscoveryTransport(String destination, int port, String networkInterface)
    {
        m_port = port;
        m_networkInterface = networkInterface;
        m_destination = getInetAddress(destination);
        // If the local host can't be resolved this is null; equals(null) is then false, so no
        // packet is filtered as local.
        m_localHost = getLocalHost();
        
        // create listen socket now
        initListenSocket();
    }
    
    /**
     * @param iaDest Destination IP
     * @param iDestPort Destination Port
     * @param buf Message buffer
     * @throws IOException
     */
    public void sendMessageToPort(InetAddress iaDest, int iDestPort, byte[] buf) throws IOException
    {
        // A null address falls back to the configured destination, so callers can broadcast to the
        // group or host without knowing it.
        if (iaDest == null)
        {
            iaDest = getDestination();
        }
        DatagramSocket sendSocket = getSendSocket();
        if (sendSocket == null)
        {
            // Socket creation failures are only logged in getSendSocket, so they surface here as
            // an IOException on each send attempt.
            throw new IOException("Discovery send socket unavailable");
        }
        sendSocket.send(new DatagramPacket(buf, buf.length, iaDest, iDestPort));
    }

    /**
     * Send a packet to the default port
     * @param iaDest Destination IP
     * @param buf Message buffer
     * @throws IOException
     */
    public void sendMessage(InetAddress iaDest, byte [] buf) throws IOException
    {
        // The default port is the listen port, so with the send socket on port + 1, replies from
        // peers can be told apart from requests.
        sendMessageToPort(iaDest, getPort(), buf);
    }

    /**
     * Blocks up to wait milliseconds for one datagram of at most length bytes, and returns null
     * when no listen socket exists or the packet came from the local host. A wait of 0 blocks
     * indefinitely. A timeout raises SocketTimeoutException, which is not a SocketException and so
     * propagates unwrapped. A larger datagram is truncated to length.
     */
    public DiscoveryPacket receiveMessage(int length, int wait) throws IOException
    {
        byte[] buf;
        DatagramPacket pkt;

        try
        {
            DatagramSocket currentListenSocket = getListenSocket();
            if (currentListenSocket == null)
                return null;

            // The timeout is set on every call because the same socket serves callers with
            // different waits.
            currentListenSocket.setSoTimeout(wait); // in millisec
            buf = new byte[length];
            pkt = new DatagramPacket(buf, buf.length);
            currentListenSocket.receive(pkt);
            
            if (!m_processLocal)
            {
                if (pkt.getAddress().equals(m_localHost))
                    return null;
            }
            // The whole buffer is passed with the received length, so consumers must read only
            // getLength() bytes.
            return new DiscoveryPacket(pkt.getAddress(), pkt.getPort(), pkt.getData(), pkt.getLength());
        }
        catch (SocketException e)
        {
            // Rewrapping keeps only the message text, and the original stack trace is lost.
            throw new IOException("Socket error: " + e.getMessage());
        }
    }
    
    public void close()
    {
        if (m_listenSocket != null)
        {
            m_listenSocket.close();
        }
        if (m_sendSocket != null)
        {
            m_sendSocket.close();
        }
    }
    
    private DatagramSocket getSendSocket()
    {
        if (m_sendSocket == null)
        {
            try
            {
                // A failure leaves m_sendSocket null, so the next send tries again.
                initSendSocket();
                
                if (Log.isDebug())
                    Log.debug(this, 11, "Created discovery send socket");
            }
            catch (IOException e)
            {
                if (Log.isError())
                    Log.error(this, 7, "Error creating Datagram socket: ", e);
            }
        }
        return m_sendSocket;
    }

    private void initSendSocket() throws IOException, SocketException
    {
        if (isMulticast())
        {
            // send socket is bound to port + 1
            m_sendSocket = new MulticastSocket(getPort()+1);
            if (getNetworkInterface() != null)
            {
                ((MulticastSocket) m_sendSocket).setNetworkInterface(getNetworkInterface());
            }
        }
        else
        {
            // send responses out on port + 1
            m_sendSocket = new DatagramSocket(getPort()+1);
        }
    }
    
    private DatagramSocket getListenSocket()
    {
        if (m_listenSocket == null)
        {
            // This retries a listen socket that failed in the constructor each time a receive is
            // attempted.
            initListenSocket();
        }
        return m_listenSocket;
    }

    private void initListenSocket()
    {
        try
        {
            if (isMulticast())
            {
                MulticastSocket ms = new MulticastSocket(getPort());
                try
                {
                    joinMulticastGroup(ms);
                }
                catch (IOException e)
                {
                    // The socket is closed before rethrowing so the port isn't held by a
                    // half-set-up socket when the next retry binds it again.
                    ms.close();
                    throw e;
                }
                m_listenSocket = ms;
                
                if (Log.isDebug())
                    Log.debug(this, 11, "Created discovery multicast listen socket");
            }
            else
            {
                DatagramSocket ds = new DatagramSocket(getPort());
                m_listenSocket = ds;
            }
        }
        catch (Exception e)
        {
            m_numListenInitErrors++;
            // Only the first failure is logged with its exception. After that, only every
            // hundredth attempt (100, 200, ...) logs a summary.
            if (m_numListenInitErrors == 1)
            {
                Log.warning(this, 5, 
                            "Error listening for discovery on " + getDestination() + ":" + getPort(), 
                             e);
            }
            else if (m_numListenInitErrors % 100 == 0)
            {
                Log.warning(this, 6, 
                            "Still cannot listen for discovery after " + m_numListenInitErrors + 
                            " attempts on " + getDestination() + ":"   + getPort());
            }
        }
    }

    private void joinMulticastGroup(MulticastSocket multicastSocket) throws IOException, SocketException
    {
        NetworkInterface networkInterface = getNetworkInterface();
        if (networkInterface == null)
        {
            multicastSocket.joinGroup(getDestination());
        }
        else
        {
            // With a named interface, the group is joined on that interface and outgoing multicast
            // is pinned to it as well.
            multicastSocket.joinGroup(new InetSocketAddress(getDestination(), getPort()), networkInterface);
            multicastSocket.setNetworkInterface(networkInterface);
        }
    }

    void setLocal(boolean process)
    {
        m_processLocal = process;
    }

    public InetAddress getDestination()
    {
        return m_destination;
    }

    private NetworkInterface getNetworkInterface() throws SocketException
    {
        if (getNetworkInterfaceName() == null)
        {
            return null;
        }
        else
            return NetworkInterface.getByName(getNetworkInterfaceName());
    }

    public String getNetworkInterfaceName()
    {
        return m_networkInterface;
    }

    public int getPort()
    {
        return m_port;
    }

    private boolean isMulticast()
    {
        return getDestination().isMulticastAddress();
    }

    private InetAddress getLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            if (Log.isWarning())
                Log.warning(this, 3, "Could not get localhost address", e);
            return null;
        }
    }

    private InetAddress getInetAddress(String dest)
    {
        try
        {
            return InetAddress.getByName(dest);
        }
        catch (UnknownHostException e)
        {
            if (Log.isWarning())
                Log.warning(this, 3, 
                					"Could not create discovery address: " + dest, e);
            return null;
        }   
    }
}
