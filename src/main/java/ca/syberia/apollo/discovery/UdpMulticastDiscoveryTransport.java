/*
 * Sends discovery datagrams from one socket and receives them on a multicast socket that has
 * joined the group. Both sockets are opened lazily on first use and kept until close. A null
 * destination means the multicast group on the configured port. By default, received packets whose
 * sender equals the local host address are dropped and returned as null. setLocal(true) keeps
 * them.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpMulticastDiscoveryTransport implements DiscoveryTransport
{
	private InetAddress m_localHost;

	private InetAddress m_multicastGroup;

	private int m_port;

	private DatagramSocket m_sendSocket;

	private MulticastSocket m_listenSocket;

	private boolean m_processLocal = false;

	/**
	 * If either name lookup fails, a warning is logged and the object is still built. A null
	 * m_localHost never equals a sender, so no packets are then filtered as local.
	 */
	public UdpMulticastDiscoveryTransport(String multicastGroup,int port)
	{
		m_port = port;

		try
		{
			m_multicastGroup = InetAddress.getByName(multicastGroup);

			m_localHost = InetAddress.getLocalHost();
		}
		catch(UnknownHostException ex)
		{
			if(Log.isWarning())
				Log.warning(this, 3, "Couldn't create discovery multicast address");
		}
	}

	public void sendMessage(InetAddress address,byte[] message)
		throws IOException
	{
		// The listen socket binds to m_port, so peers built with the same port hear this multicast
		// send.
		if(address == null)
		{
			address = m_multicastGroup;
		}

		// getSendSocket yields null when socket creation failed, and the field stays null, so each
		// send tries to create the socket again.
		if(getSendSocket() == null)
			throw new IOException("Discovery send socket unavailable");

		getSendSocket().send(new DatagramPacket(message,message.length,address,m_port));
	}

	public DiscoveryPacket receiveMessage(int length, int timeoutMs)
		throws IOException
	{
		if(getListenSocket() == null)
			throw new IOException("Discovery listen socket unavailable");

		try
		{
			// SocketTimeoutException is not a SocketException, so a timeout passes through to the
			// caller as an IOException.
			getListenSocket().setSoTimeout(timeoutMs);

			// A datagram longer than length is truncated to fit, so getLength never exceeds
			// length.
			byte[] buffer = new byte[length];
			DatagramPacket packet = new DatagramPacket(buffer,buffer.length);

			getListenSocket().receive(packet);

			// The null return tells the caller to skip this datagram and keep listening.
			if(m_processLocal || !packet.getAddress().equals(m_localHost))
			{
				return new DiscoveryPacket(packet.getAddress(),packet.getPort(),packet.getData(),packet.getLength());
			}
			else
			{
				return null;
			}
		}
		catch(SocketException ioEx)
		{
			// Closing the socket from another thread makes a blocked receive fail here.
			throw new java.io.IOException("Socket error: "+ioEx.getMessage());
		}
	}

	public void close()
	{
		if(m_listenSocket != null)
			m_listenSocket.close();
		if(m_sendSocket != null)
			m_sendSocket.close();
	}

	private DatagramSocket getSendSocket()
	{
		if(m_sendSocket == null)
		{
			try
			{
				// The send socket binds to port+1 so it does not collide with the listener, for
				// example listening on 5000 and sending from 5001.
				m_sendSocket = new DatagramSocket(m_port+1);

				if(Log.isDebug())
					Log.debug(this, 11, "Created discovery send socket");
			}
			catch(java.io.IOException ioEx)
			{
				if(Log.isError())
					Log.error(this, 7, "Error creating Datagram socket: ", ioEx);
			}
		}
		return m_sendSocket;
	}

	private MulticastSocket getListenSocket()
	{
		if(m_listenSocket == null)
		{
			try
			{
				m_listenSocket = new MulticastSocket(m_port);
				// If joinGroup throws, the catch closes the half-made socket and resets the field,
				// so a later call retries.
				m_listenSocket.joinGroup(m_multicastGroup);

				if(Log.isDebug())
					Log.debug(this, 11, "Created discovery listen socket");
			}
			catch (Exception ex)
			{
				if(m_listenSocket != null)
				{
					m_listenSocket.close();
					m_listenSocket = null;
				}
				if(Log.isError())
					Log.error(this, 5, "Error listening for discovery: ", ex);
			}
		}
		return m_listenSocket;
	}

	void setLocal(boolean process)
	{
		m_processLocal = process;
	}

}
