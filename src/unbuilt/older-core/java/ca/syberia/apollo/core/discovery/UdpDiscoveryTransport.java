/*
 * Sends and receives discovery datagrams on one configured address and port, using multicast
 * sockets when that address is a multicast group. The constructor resolves the destination and
 * local host and opens the listen socket at once; the send socket opens on first send. Both
 * sockets are cached in fields, and the getters retry creation while a field is still null, so a
 * failed open is retried on the next send or receive. Datagrams from the local host are dropped
 * unless setLocal(true) was called.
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

/**
 * The socket for sending and receiving discovery packets.
 * 
 */
public class UdpDiscoveryTransport implements DiscoveryTransport
{
	private final InetAddress m_localHost;
	private final String m_networkInterface;
	private final InetAddress m_destination;
	private final int m_port;
	private DatagramSocket m_sendSocket;
	private DatagramSocket m_listenSocket;
	private boolean m_processLocal = false;
	/**
	 * Counts failed listen-socket opens across retries, so initListenSocket can log the first
	 * failure and then only every hundredth.
	 */
	private int m_numListenInitErrors = 0;

	public UdpDiscoveryTransport(String destination, int port, String networkInterface)
	{
		m_port = port;
		m_networkInterface = networkInterface;

		// Create the destination
		m_destination = getInetAddress(destination);

		// Create the localhost
		m_localHost = getLocalHost();

		// Start listening for return messages
		initListenSocket();
	}

	/*
	 * @see ca.syberia.apollo.core.discovery.DiscoveryTransport#sendMessage(java.net.InetAddress, byte[])
	 */
	public void sendMessage(InetAddress destination, byte[] message) throws IOException
	{
		// A null destination falls back to the address resolved in the constructor.
		if (destination == null)
			destination = getDestination();

		DatagramSocket sendSocket = getSendSocket();
		if (sendSocket == null)
			throw new IOException("Discovery send socket could not be created");

		// Packets go to the listen port, while the send socket is bound one port higher; with port
		// 6776 it is bound to 6777.
		sendSocket
			.send(new DatagramPacket(message, message.length, destination, getPort()));
	}

	/*
	 * @see ca.syberia.apollo.core.discovery.DiscoveryTransport#receiveMessage(int, int)
	 */
	public DiscoveryPacket receiveMessage(int length, int wait) throws IOException
	{
		try
		{
			DatagramSocket socket = getListenSocket();
			
			if (socket == null)
				return null;

			// A wait of 0 blocks without limit. When a positive wait expires, the
			// SocketTimeoutException is an IOException but not a SocketException, so it passes the
			// handler below unchanged.
			socket.setSoTimeout(wait);
			// Datagrams longer than length are truncated to fit the buffer.
			byte[] buffer = new byte[length];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);

			// Don't return our own broadcasts
			if (!m_processLocal && packet.getAddress().equals(m_localHost))
				return null;

			return new DiscoveryPacket(packet.getAddress(), packet.getData(), packet
				.getLength());
		}
		catch (SocketException e)
		{
			throw new IOException("Socket error: " + e.getMessage());
		}
	}

	/**
	 * The fields keep the closed sockets, so the lazy getters will not reopen them afterwards.
	 */
	public void close()
	{
		if (m_listenSocket != null)
			m_listenSocket.close();
		if (m_sendSocket != null)
			m_sendSocket.close();
	}

	private DatagramSocket getSendSocket()
	{
		if (m_sendSocket == null)
		{
			try
			{
				initSendSocket();

				if (Log.isDebug())
					Log.debug(this, 11, "Created discovery send socket");
			} catch (IOException e)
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
			m_sendSocket = new MulticastSocket(getPort() + 1);

			// Set the interface to the network interface for this host
			if (getNetworkInterface() != null)
				((MulticastSocket)m_sendSocket).setNetworkInterface(getNetworkInterface());
		}
		else
		{
			m_sendSocket = new DatagramSocket(getPort() + 1);
		}
	}

	private DatagramSocket getListenSocket()
	{
		if (m_listenSocket == null)
			initListenSocket();
		return m_listenSocket;
	}

	/**
	 * Initialize the listen socket. Failures are logged and leave the socket unset.
	 */
	private void initListenSocket()
	{
		try
		{
			if (isMulticast())
			{
				MulticastSocket multicastSocket = new MulticastSocket(getPort());
				// The socket is stored in the field only after the join succeeds. On failure it is
				// closed, so its port is free for the next retry.
				try
				{
					joinMulticastGroup(multicastSocket);
				}
				catch (IOException e)
				{
					multicastSocket.close();
					throw e;
				}
				m_listenSocket = multicastSocket;

				if (Log.isDebug())
					Log.debug(this, 11, "Created discovery multicast listen socket");			
			}
			else
			{
				// Bind to any interface
				DatagramSocket socket = new DatagramSocket(getPort());
				m_listenSocket = socket;
			}
		}
		catch (Exception e)
		{
			m_numListenInitErrors++;
			// Failures 2 to 99 are silent; failures 100, 200 and so on log a reminder without the
			// exception.
			if (m_numListenInitErrors == 1)
				Log.warning(this, 5, "Error listening for discovery on " + getDestination() + ":" + getPort(), e);
			else if (m_numListenInitErrors % 100 == 0)
				Log.warning(this, 6, "Still cannot listen for discovery after " + m_numListenInitErrors + " attempts on " + getDestination() + ":" + getPort());

		}
	}

	private void joinMulticastGroup(MulticastSocket multicastSocket)
		throws IOException, SocketException
	{
		NetworkInterface networkInterface = getNetworkInterface();
		if (networkInterface == null)
		{
			// With no interface name, or a name that NetworkInterface.getByName cannot find, the
			// group is joined on the system default interface.
			multicastSocket.joinGroup(getDestination());
		}
		else
		{
			multicastSocket.joinGroup(new InetSocketAddress(getDestination(),
				getPort()), networkInterface);

			// if network interface, set to it
			multicastSocket.setNetworkInterface(networkInterface);
		}
	}

	void setLocal(boolean process)
	{
		m_processLocal = process;
	}

	/**
	 * @return Returns the destination of this discoverer.
	 */
	public InetAddress getDestination()
	{
		return m_destination;
	}

	private NetworkInterface getNetworkInterface() throws SocketException
	{
		if (getNetworkInterfaceName() == null)
			return null;
		return NetworkInterface.getByName(getNetworkInterfaceName());
	}

	private String getNetworkInterfaceName()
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

	/**
	 * A null result means the own-packet check in receiveMessage never matches, so local datagrams
	 * are returned.
	 */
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

	private InetAddress getInetAddress(String address)
	{
		try
		{
			return InetAddress.getByName(address);
		}
		catch (UnknownHostException e)
		{
			if (Log.isWarning())
				Log.warning(this, 3, "Could not create discovery address: " + address, e);
			return null;
		}
	}
}
