package ca.syberia.apollo.acq;

import ca.syberia.np.NPPacket;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Consumer;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

//
// Class that receives NP packets via put(), and transmits them as
// UDP datagrams.
//
public class UdpPacketSender extends BufferedConsumer implements Consumer
{
	
	// packet overhead for UDP packets: 8 (UDP) + 20 (IP) = 28
	private static final String LOCALHOST = "127.0.0.1";
	/**
	 * Added to each payload length in send(), so throttling charges for header bytes as well as
	 * data.
	 */
	private static final int UDP_OVERHEAD = 28;
	private static final int QUEUE_LENGTH = 500;
	/**
	 * Used as the bits-per-byte factor in throttle(), so each delay is 10/8 of what an 8-bit count
	 * would give.
	 */
	private static final int BITS_PER_BYTE = 10;
	private static final int MS_PER_SEC = 1000;
	
	private DatagramSocket m_datagramSocket;
	private InetAddress m_address;
	private InetAddress m_address2;
	private int m_port;
	private int m_port2;
	private long m_packetsSent;
	private PacketQueue m_secondaryQueue;
	private long m_secondarySent = 0;
	private boolean m_nextPacketSecondary = false;
	
	// throughput had better be less than 2^31/10, or about
	// 214MBits/s.  Otherwise maths will be inaccurate due to
	// integer rollovers.
	private int m_throughput = -1;	
	private long m_lastSendTime = -1;	// in ms
	private int m_lastPacketSize = -1;	// in bytes, including overhead
	private boolean m_failureLogged = false;
	
	// for non-retransmission-queue streams
	public UdpPacketSender( String ipString, int port, DatagramSocket socket,
							PacketQueue retransmissionQueue )
		throws IOException
	{
		// Passing LOCALHOST as the second address makes setAddress2 store null, so this sender has
		// a single destination.
		this( ipString, LOCALHOST, port, socket, retransmissionQueue );
	}

	
	// for retransmission-queue streams
	public UdpPacketSender( String ipString, String ipString2, 
							int port, DatagramSocket socket,
							PacketQueue secondaryQueue )
		throws IOException
	{
		super( "UdpPacketSender", QUEUE_LENGTH );
		
		setAddress( ipString );
		setAddress2( ipString2 );
		setPort( port );
		resetPacketsSent();

		// The socket is not opened or closed here; it must be usable before the first process()
		// call.
		setDatagramSocket( socket );

		// Must be non-null: process(), close() and reportStatus() dereference it unconditionally.
		setSecondaryQueue( secondaryQueue );
		setSecondaryPacketsSent( 0 );
	}

	// overridden Consumer function
	public void put( Object obj )
	{
		// Any object that is not an NPPacket throws ClassCastException here.
		put( (NPPacket) obj );
	}
	
	
	// standard consumer interface
	
	public synchronized void put( NPPacket packet )
	{
		append( packet );
	}
	
	
	public void open()
	{
		setPriority( 8 );
		Log.info( this, 1, "Starting up with priority "
			+ getPriority() );
	}
	
	
	public void close()
	{
		Log.info( this, 2, "Closing thread." );
		
		// Clearing this queue frees up memory
		// (assumes nothing is relying on it)
		getSecondaryQueue().clear();
	}

	public void reportStatus()
	{
		reportStatus( false );
	}
	
	
	/**
	 * With temporarySilence set, a line is logged at level 0 only when the sent count is a
	 * multiple of 100; otherwise it is logged at level 2 every time.
	 */
	private void reportStatus( boolean temporarySilence )
	{
		if ( !temporarySilence )
		{
			reportStatus( 2 );
		}
		else if ( getPacketsSent() % 100 == 0 )
		{
			reportStatus( 0 );
		}
		else if ( getPacketsSent() % 1000 == 0 )
		{
			reportStatus( 1 );
		}
	}
	
	
	private void reportStatus( int logLevel )
	{
		if ( Log.isOn( logLevel ) )
		{
			StringBuffer sb = new StringBuffer( 
				"Total packets sent: " );
			sb.append( getPacketsSent() );
			sb.append( ". Waiting: " + getQsize() );
			sb.append( ". Secondary packets sent: " );
			sb.append( getSecondaryPacketsSent() );
			sb.append( ". Waiting on secondary queue: " );
			sb.append( getSecondaryQueue().size() );

			Log.report( this, 5, logLevel, sb.toString() );
		}
	}
	
	
	public void process( Object obj )
	{
		// If we have no more live data to send, interleave in resent packets
		boolean wasResendPacket = isNextPacketSecondary();
		// The flag read above was set by the previous call, because a resend packet is queued with
		// put() and only reaches process() on a later call.
		setNextPacketSecondary( false );

		// Resend packets are pulled only when no live packet is waiting, so live data always goes
		// first.
		if ( getQsize() == 0 )
		{
			NPPacket resendPacket = getSecondaryQueue().getPacket();
			if ( resendPacket != null )
			{
				put( resendPacket );
				setNextPacketSecondary( true );
			}
		}
		
		NPPacket packet = (NPPacket) obj;
		
		try
		{
			throttle();
			// Taken before send() so the next throttle() measures from the start of this
			// transmission; on failure the time is still updated while m_lastPacketSize keeps the
			// previous packet's size.
			m_lastSendTime = System.currentTimeMillis();
			// throws IOException; but send should be best-effort anyways
			m_lastPacketSize = send( packet );
			
			if ( wasResendPacket )
				incrementSecondarySent();
			// The total includes resend packets; getSecondaryPacketsSent() counts those alone.
			incrementPacketsSent();

			reportStatus( true );
			// A success re-arms the error log, so the next failure is reported again.
			m_failureLogged = false;
		}
		catch ( IOException e )
		{
			if ( !m_failureLogged )
				// report, but only once per failure, until we reconnect
				Log.error( this, 4, 
					"Data Streaming failed: " + e.getMessage() );
			
			m_failureLogged = true;

			// sleep for 250ms before the next attempt
			try { Thread.sleep( 250 ); }
			catch ( InterruptedException ie )
			{ /* do nothing */ }
		}
	}
	
	
	// adds delays appropriate for a given bitrate
	// This function is conservative -- it transmits the previous packet
	// at the specified bitrate, so it is less than 1 packet too slow.
	// Accuracy will not increase unless the delays between packets are
	// much greater than Java's millisecond timer resolution.
	private void throttle()
	{
		// The first packet after construction is never delayed, and a throughput of zero or less
		// means no delay.
		if ( !isThrottled() || m_lastSendTime == -1 ) return;
		
		long now = System.currentTimeMillis();
		// A clock stepped backwards would give a negative delta and an oversized sleep, so no
		// delay is applied.
		if ( m_lastSendTime > now ) return;	// error check
		
		long delta = now - m_lastSendTime;		// in ms
		long sleepTime = -1;
		
		// number of *milli*seconds the PREVIOUS packet should have taken
		// to send at the given throughput rate
		long sleepGoal = ( m_lastPacketSize * BITS_PER_BYTE * MS_PER_SEC ) 
			/ getThroughput();
		
		// Example: 472 payload bytes + 28 overhead = 500; at 100000 bits/s the goal is
		// 500*10*1000/100000 = 50 ms; if 20 ms have passed, sleep 30 ms.
		sleepTime = sleepGoal - delta;
		
		if ( sleepTime > 0 )
		{
			try
			{
				if ( Log.isDebug() )
					Log.debug( this, 16, "Sleeping for " + 
						sleepTime + "ms" );
				Thread.sleep( sleepTime );
			}
			catch ( InterruptedException e )
			{ /* do nothing */ }
		}
	}
	
	
	
	private int send( NPPacket packet )
			throws IOException
	{
		// Serialize the packet for transmission
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutput dout = new DataOutputStream( bout );
		packet.write( dout );

		// Get the serialized bytes
		byte[] datagramBytes = bout.toByteArray();

		// Only this first length is returned, so throttling counts one copy even when a second
		// copy is sent; an exception here skips the second destination.
		int returnValue = send( datagramBytes, getAddress(), getPort() );
		
		// always send it again to the second destination, in case it exists
		if ( getAddress2() != null )
			send( datagramBytes, getAddress2(), getPort() );
		
		// Serialized length plus UDP_OVERHEAD, e.g. 472 + 28 = 500 bytes.
		return ( returnValue += UDP_OVERHEAD );
	}
	
	
	// sends data to specified address & port. Returns length in bytes of
	// serialized string.
	private int send( byte[] bytes, InetAddress address, int port ) 
		throws IOException
	{
		DatagramPacket datagram = new DatagramPacket( bytes,
			bytes.length, address, port );
		int length = datagram.getLength();
		
		// and... send.
		getDatagramSocket().send( datagram );
		
		return length;
	}
	
	protected void incrementPacketsSent() 
		{ setPacketsSent( getPacketsSent() + 1 ); }
	protected void resetPacketsSent() { setPacketsSent( 0 ); }
	
	protected void incrementSecondarySent()
		{ setSecondaryPacketsSent( getSecondaryPacketsSent() + 1 ); }
	protected void resetSecondaryPacketsSent() 
		{ setSecondaryPacketsSent( 0 ); }

	
	public void setAddress( String address ) 
		throws UnknownHostException
	{ 		
		// A null address falls back to this host's own address; name resolution can throw
		// UnknownHostException.
		if ( address != null )
			setAddress( InetAddress.getByName( address ) );
		else
			setAddress( InetAddress.getLocalHost() );

		Log.report( this, 3, 1,
			"Destination IP set to " + address );
	}

	public void setAddress2( String address ) 
		throws UnknownHostException
	{ 		
		// if null or localhost, set to null
		if ( address == null || address.equals( LOCALHOST ) )
			setAddress2( (InetAddress) null );
		else
			setAddress2( InetAddress.getByName( address ) );

		Log.report( this, 3, 1,
			"Destination IP set to " + address );
	}


	public long getPacketsSent() { return m_packetsSent; }
	private void setPacketsSent( long c ) { m_packetsSent = c; }
	
	public long getSecondaryPacketsSent() { return m_secondarySent; }
	private void setSecondaryPacketsSent( long s ) { m_secondarySent = s; }
	
	public InetAddress getAddress() { return m_address; }
	public InetAddress getAddress2() { return m_address2; }
	public void setAddress( InetAddress s ) { m_address = s; }
	public void setAddress2( InetAddress s ) { m_address2 = s; }
	
	
	public DatagramSocket getDatagramSocket() { return m_datagramSocket; }
	public void setDatagramSocket( DatagramSocket s ) 
			{ m_datagramSocket = s; }

	public int getPort() { return m_port; }
	public void setPort( int p ) 
	{ 
		m_port = p;
		Log.report( this, 6, 1,
			"Destination Port set to " + p );
	}

	public void setPort2( int p ) 
	{ 
		m_port2 = p;
		Log.report( this, 6, 1,
			"Second Destination Port set to " + p );
	}

	public PacketQueue getSecondaryQueue() { return m_secondaryQueue; }
	public DatagramSocket getSocket() { return m_datagramSocket; }
	public void setSecondaryQueue( PacketQueue q ) 
		{ m_secondaryQueue = q; }


	// methods for controlling throughput
	public boolean isThrottled() { return m_throughput > 0; }
	public void disableThrottle() { m_throughput = -1; }
	public int getThroughput() { return m_throughput; }
	/**
	 * Units are bits per second as computed in throttle(); zero or a negative value turns
	 * throttling off.
	 */
	public void setThroughput( int throughput ) 
		{ m_throughput = throughput; }
	
	
	// used to designate whether the next packet sent off this thread
	// is a secondary (retransmission) packet.
	private void setNextPacketSecondary( boolean b )
		{ m_nextPacketSecondary = b; }
		
	private boolean isNextPacketSecondary() 
		{ return m_nextPacketSecondary; }
	
}
