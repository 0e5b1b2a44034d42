/*
 * ByteSource over a SimpleTcpClient that connects lazily. Each readBytes call first opens a new
 * client if there is none or the current one is not connected, then reads into the given buffer.
 * end() disconnects and drops the client, so the next read opens a fresh connection.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.net.tcp.SimpleTcpClient;
import ca.syberia.util.ByteArray;

import java.io.IOException;
import java.net.InetAddress;

public class TcpBinexByteSource implements ByteSource
{

	private SimpleTcpClient m_tcpClient;
	private final InetAddress m_hostAddress;
	private final int m_hostPort;
	private final int m_timeoutMillis;
	
	public TcpBinexByteSource( final InetAddress hostAddress, final int hostPort, final int timeoutMillis )
	{
		m_hostAddress=hostAddress;
		m_hostPort=hostPort;
		m_timeoutMillis=timeoutMillis;
	}
	
	public TcpBinexByteSource(InetAddress hostAddress, int hostPort)
	{
		this( hostAddress, hostPort, BinexTcpClientService.DEFAULT_TCP_TIMEOUT );
	}

	@Override
	public int readBytes(ByteArray receiveBuffer) throws IOException 
	{
		if( !isConnected() )
		{
			connect();
		}
		return m_tcpClient.readBytes( receiveBuffer );
	}

	public boolean isConnected()
	{
		return m_tcpClient != null && m_tcpClient.isConnected();
	}
	public void connect() throws IOException      
	{
		// An existing connection is closed before it is replaced, so two clients are never left
		// open.
		if( isConnected() )
		{
			end();
		}
		m_tcpClient = new SimpleTcpClient( m_hostAddress, m_hostPort, m_timeoutMillis );
	}
	public void end() throws IOException 
	{
		if( m_tcpClient != null )
		{
			m_tcpClient.disconnect();
		}
		// The client is nulled even when it was already null, which makes isConnected() false
		// until the next connect().
		m_tcpClient = null;
	}
	
}//class
