/*
 * Pulls BINEX packets over TCP by building a byte source and a recognizer lazily on the first
 * getParser() call. When reading fails, onFailure() ends and discards both, then sleeps for
 * SLEEP_TIME milliseconds. The next loop pass then calls getParser() again, which reconnects.
 * stop() discards the connection before the base loop is stopped.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.util.Log;

import java.net.InetAddress;

/**
 * Uses a TCP Client socket to pull Binex messages from a Binex Server 
 */
public class BinexTcpClientService extends BinexService
{
	private final InetAddress m_hostAddress;
	private final int m_hostPort;
	private final int m_timeoutMillis;
	BinexPacketRecognizer m_parser;
	TcpBinexByteSource m_source;

	static final int DEFAULT_TCP_TIMEOUT = 60000;
	static final long SLEEP_TIME = 1000;
	public static final int DEFAULT_SERVER_PORT = 5018;


	public BinexTcpClientService( final InetAddress serverAddress, final int serverPort, final int timeoutMillis ) 
	{
		m_hostAddress=serverAddress;
		m_hostPort=serverPort;
		m_timeoutMillis=timeoutMillis;
	}
	public BinexTcpClientService( final InetAddress serverAddress, final int serverPort )
	{
		this( serverAddress, serverPort, DEFAULT_TCP_TIMEOUT );
	}
	
	/**
	 * On interrupt, the interrupt flag is restored and the loop is stopped, so a reconnect does
	 * not continue after shutdown is requested.
	 */
	void doSleep()
	{
		try
		{
			Thread.sleep( SLEEP_TIME );
		}
		catch (InterruptedException e ) 
		{
			Log.info(this, 4, "Interrupted, stopping");
			Thread.currentThread().interrupt();  
			stop();
		}
	}

	@Override
	public void stop()
	{
		clear();
		super.stop();
	}

	private boolean initialized()
	{
		return m_source != null && m_parser != null;
	}
	
	void initialize() 
	{
		// Clears first so that any previous source is ended before it is replaced.
		clear();
		m_logReporter.report(this, 1, Log.INFO, "Initializing connection to BINEX Server " + m_hostAddress + ":" + m_hostPort );
		m_source = new TcpBinexByteSource( m_hostAddress, m_hostPort, m_timeoutMillis );
		m_parser = new BinexPacketRecognizer( new ByteRetriever( m_source ) );
	}
	
	void clear()
	{
		// end() is called only when both the source and the parser exist; the fields are nulled in
		// every case.
		if( initialized() )
		{
			m_logReporter.report(this, 1, Log.INFO, "Disconnecting BINEX Server " + m_hostAddress + ":" + m_hostPort );
			try
			{
				m_source.end();
			}
			catch( Exception e )
			{
				Log.error(this, 6, "Problem telling byte source to end ", e );
			}
		}
		// Nulling the fields makes initialized() false, so the next getParser() call builds a new
		// connection.
		m_source = null;
		m_parser = null;
	}

	public boolean isConnected()
	{
		// A parser that exists does not prove a live connection, so the socket state is checked as
		// well.
		return initialized() && m_source.isConnected();
	}
	
	@Override
	BinexPacketRecognizer getParser() 
	{
		if( !initialized() )
		{
			initialize();
		}
		return m_parser;
	}


	@Override
	void onFailure() 
	{
		clear();
		doSleep();
	}
	
}//class
