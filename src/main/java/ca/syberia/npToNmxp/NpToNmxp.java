/*
 * Bridges NP-format UDP data to a NaqsServer on the local host as NMXP packets, driven by the
 * LoopRunner main loop. Construction installs a startup log, loads and checks the configuration,
 * switches to the configured log, attaches the watchdog and wires the subsystems. NP datagrams go
 * from the listening socket through the NT fragment receiver and UdpNpReceiver into the
 * acquisition manager, whose observer, the packet distributor, sends converted packets through
 * NmxpPktSender; replies come back on the same sender socket to NmxpCommandReceiver. open starts
 * the threads, body handles the console and day rollover, tick checks thread health and feeds the
 * watchdog, and close stops the threads.
 */
package ca.syberia.npToNmxp;

import ca.syberia.acq.Watchdog;
import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.udp.AsynchronousBlockToDataAcquisition;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.acq.udp.UdpNpReceiver;
import ca.syberia.apollo.core.nt.AddressableUdpByteReceiver;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.apollo.core.nt.NtFragmentReceiver;
import ca.syberia.net.DatagramSender;
import ca.syberia.net.PersistentMulticastSocket;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.PacketHandler;
import ca.syberia.util.AppLog;
import ca.syberia.util.ConsoleMonitor;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.LogConfig;
import ca.syberia.util.LoopRunner;
import ca.syberia.util.NmxDateFormat;
import ca.syberia.util.ResourceHelper;
import ca.syberia.util.Runner;
import ca.syberia.util.StringQueue;
import ca.syberia.util.ThreadedAppLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SimpleTimeZone;

/*
 * The NpToNmxp application.
 */
public class NpToNmxp extends LoopRunner
{
	/**
	 * Returned by getVersion whenever the version resource cannot be read.
	 */
	private static final String UNKNOWN_VERSION = "UNKNOWN";
	/**
	 * Classpath resource that getVersion reads, looked up from the classpath root because of the
	 * leading "/".
	 */
	private static final String VERSION_FILE = "NpToNmxp-version";
	private static final String COPYRIGHT = "Copyright (C) Example Instruments, Inc. 2005-2007";
	/**
	 * Turns epoch milliseconds into a UTC day number: 86,400,000 ms per day, so every instant
	 * within the same UTC day gives the same value.
	 */
	private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Largest UDP block size, given both to the NT factory and to the addressable byte receiver so
	 * they agree.
	 */
	private static final int MAX_UDP_BLOCK_SIZE = 131072;
	/**
	 * Lifetime in milliseconds passed to NtFactory: 60000 * 30 = 1,800,000 ms, or 30 minutes.
	 */
	private static final long NT_BLOCK_TIME_TO_LIVE = 60000 * 30;
	/**
	 * The static block below sets it to UTC, so formatted times do not depend on the host's time
	 * zone.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat( "HH:mm" );

	private Watchdog m_watchdog;
	private NpToNmxpConfig m_config;
	private AppLog m_appLog;
	private StringQueue m_console;
	/**
	 * UTC day number last seen; reportOnNewDate compares the current day with it to write one
	 * summary per day change.
	 */
	private long m_currentDate;
	/**
	 * Epoch milliseconds taken in init; getUptimeSec measures from it.
	 */
	private long m_startTime;
	private NmxpPktSender m_nmxpPacketSender;
	private NmxpPktReceiver m_nmxpPacketReceiver;
	private NmxpCommandReceiver m_nmxpCommandReceiver;
	private NpToNmxpPacketDistributor m_distributor;
	/**
	 * One tracker instance is shared by the distributor and the command receiver.
	 */
	private OldestSeqNumberTracker m_tracker;
	private AcquisitionManager m_acqManager;
	private UdpByteReceiver m_udpByteReceiver;
	private UdpNpReceiver m_udpNpReceiver;
	private DatagramSocket m_socketForNp;

	static
	{
		TIME_FORMAT.setTimeZone( new SimpleTimeZone( 0, "UTC" ) );
	}

	// Public Constructor
	public NpToNmxp( int npPort )
	{
		// Uses "Naqs.ini" as the configuration file name when none is given.
		this( npPort, "Naqs.ini" );
	}

	public NpToNmxp( int npPort, String naqsIniFile )
	{
		super( "NpToNmxp" );

		// A fixed startup log is installed first so that errors during configuration loading can
		// be logged; init replaces it with the configured log.
		createLogFile();
		init( npPort, naqsIniFile );
	}

	public static String getCopyright()
	{
		return COPYRIGHT;
	}

	public static String getVersion()
	{
		String version = UNKNOWN_VERSION;
		try
		{
			byte[] contents = ResourceHelper.getContents( "/" + VERSION_FILE );
			version = new String( contents, "UTF-8" ).trim();
		}
		catch( IOException e )
		{
			Log.warning( "NpToNmxpVersion", 1, "Could not determine NpToNmxp Version" );
		}
		return version;
	}

	private void init( int npPort, String naqsIniFile )
	{
		setStartTime( System.currentTimeMillis() );
		// Seeding the day here means the first daily summary is written when the UTC day changes,
		// not on the first loop pass.
		setCurrentDate( System.currentTimeMillis() / MILLIS_PER_DAY );
		// loadConfig exits the process on any error, so the steps after it can rely on getConfig
		// returning a validated configuration.
		loadConfig( npPort, naqsIniFile );
		createLogFile( getConfig().getLogConfig() );
		writeBanner();
		Log.info( "NpToNmxpInit", 0, "Ready to receive NP packets from port " + npPort + "." );
		connectToWatchDog();
		createAllSubsystems();
	}

	private void createAllSubsystems()
	{
		setConsole( ConsoleMonitor.getInputQueue() );

		ConnectionConfig config = getConfig().getConnectionConfig();
		NmxpBandIdConverterImpl nmxpBandIdConverterImpl = new NmxpBandIdConverterImpl();
		m_tracker = new OldestSeqNumberTrackerImpl();
		// This one sender both sends NMXP packets and, through its socket, receives the replies in
		// createNmxpPacketReceiver, so replies arrive on the port the packets left from.
		DatagramSender nmxpDatagramSender = createDatagramSender( "localhost", config.getNaqsPort() );		// send packets to the local Naqs port
		m_nmxpPacketSender = new NmxpPktSender( nmxpDatagramSender );
		// The band id converter and the tracker are also given to the command receiver below, so
		// both work on the same band mapping and sequence state.
		m_distributor = new NpToNmxpPacketDistributor( nmxpBandIdConverterImpl, m_tracker, m_nmxpPacketSender );
		m_acqManager = new SourcedAcquisitionManager( new NpBandServerGatewayFactory( m_distributor ), -1 );	// Listen for packets from any source and pass all data to the distributor.
		// Must come after m_acqManager is created, because the NP receiver chain delivers blocks
		// into it.
		createNpPacketReceiver( config, m_acqManager );
		m_nmxpCommandReceiver = new NmxpCommandReceiver( nmxpBandIdConverterImpl, m_tracker, getAcquisitionManager() );
		createNmxpPacketReceiver( nmxpDatagramSender, m_nmxpCommandReceiver );	// Listen for responses to the packets we sent.
		m_acqManager.registerAllDataObserver( m_distributor );
		// Published last, so any lookup through the global locator sees the fully wired manager
		// and distributor.
		GlobalServiceLocator.setServiceLocator( new NpToNmxpServiceLocator( m_acqManager, m_distributor ) );
	}

	private void createLogFile()
	{
		try
		{
			// No log exists yet, so a failure here prints the stack trace and exits with -1.
			Log.installLog( new ThreadedAppLog( "NpToNmxpInit.log" ) );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			System.exit( -1 );
		}
	}

	private void loadConfig( int npPort, String naqsIniFile )
	{
		try
		{
			Log.info( "NpToNmxpInit", 1, "Loading configuration from: " + naqsIniFile );
			NpToNmxpConfig cfg = new NpToNmxpConfig( naqsIniFile, npPort );
			ConnectionConfig conn = cfg.getConnectionConfig();
			// Equal ports are refused; the exception is caught below, so this case ends in the
			// same fatal log and exit as a failure to read the file.
			if( conn.getNaqsPort() == conn.getNpPort() )
			{
				throw new Exception( "The Taurus Stream to Naqs port must not be the same as the Network Interface port (usually 32000) specified in the file: " + naqsIniFile );
			}
			// Stored only after the port check has passed.
			setConfig( cfg );
		}
		catch( Exception e )
		{
			Log.fatal( "NpToNmxpInit", 2, "NpToNmxp configuration error: " + e.getMessage() );
			System.exit( -1 );
		}
	}

	private void createLogFile( LogConfig logConfig )
	{
		try
		{
			// m_appLog is kept because the console commands change its verbosity and body reopens
			// it on a new day.
			setAppLog( new ThreadedAppLog( logConfig ) );
			Log.installLog( m_appLog );
		}
		catch( Exception e )
		{
			Log.fatal( "NpToNmxpInit", 3, "Cannot create log file: " + e.toString() );
			System.exit( -1 );
		}
	}

	private void writeBanner()
	{
		Log.info( this, 0, "*********************************************" );
		Log.info( this, 0, "* Np To Nmxp" );
		Log.info( this, 0, "* Version " + getVersion() );
		Log.info( this, 0, "* " + getCopyright() );
		Log.info( this, 0, "---------------------------------------------" );
	}

	private void connectToWatchDog()
	{
		setWatchdog( Watchdog.getWatchdog() );
		// log whether we are attached or not
		if( getWatchdog().isOpen() )
		{
			Log.info( this, 4, "Using software watchdog." );
		}
		else
		{
			Log.warning( this, 5, "Software watchdog not found." );
		}
		getWatchdog().startShutdownMonitor( this );
	}

	private void createNmxpPacketReceiver( DatagramSender nmxpDatagramSender, PacketHandler nmxpCommandReceiver )
	{

		DatagramSocket socket = nmxpDatagramSender.getSocket();
		try
		{
			// Receive calls on the shared sender socket wait at most 500 ms; if this cannot be
			// set, the error is only printed and setup continues.
			socket.setSoTimeout( 500 );
		}
		catch( SocketException e )
		{
			e.printStackTrace();
		}

		m_nmxpPacketReceiver = new NmxpPktReceiver( socket, nmxpCommandReceiver );
	}

	private void joinMulticastGroup( InetAddress group, MulticastSocket multiSock )
	{
		try
		{
			// A failed join only logs a warning, so the remaining groups in the list are still
			// tried.
			multiSock.joinGroup( group );
		}
		catch( IOException e )
		{
			Log.warning( this, 6, "Cannot join multicast group " + group.getHostAddress() );
		}
	}

	UdpByteReceiver getUdpByteReceiver()
	{
		return m_udpByteReceiver;
	}

	UdpNpReceiver getUdpNpReceiver()
	{
		return m_udpNpReceiver;
	}

	private void createNpPacketReceiver( ConnectionConfig conn, DataAcquisition dataAcquisition )
	{
		m_socketForNp = createSocketForNp( conn );
		try
		{
			// Chain: NP socket, then NT fragment receiver, then UdpNpReceiver, then acquisition
			// manager. On IOException the failure is logged and the process exits with -1.
			NtFactory factory = new NtFactory( MAX_UDP_BLOCK_SIZE, NT_BLOCK_TIME_TO_LIVE );
			SocketSource socketSource = new SocketSource();
			socketSource.setSocket( m_socketForNp );
			// m_udpNpReceiver must exist before the NT fragment receiver is created around it, and
			// the byte receiver reads from the same socketSource that it was given.
			m_udpNpReceiver = new UdpNpReceiver( new AsynchronousBlockToDataAcquisition( dataAcquisition ), socketSource );
			NtFragmentReceiver ntReceiver = factory.createNtFragmentReceiver( m_udpNpReceiver );
			m_udpByteReceiver = AddressableUdpByteReceiver.createAddressable( "NpToNmxp", socketSource, ntReceiver, MAX_UDP_BLOCK_SIZE );
		}
		catch( IOException e )
		{
			Log.error( this, 85, "Could not start UDP NP Receiver", e );
			System.exit( -1 );
		}
	}

	DataAcquisition getAcquisitionManager()
	{
		return m_acqManager;
	}

	NpToNmxpPacketDistributor getDistributor()
	{
		return m_distributor;
	}

	private PersistentMulticastSocket createSocketForNp( ConnectionConfig conn )
	{
		PersistentMulticastSocket socket = null;
		int port = conn.getNpPort();
		String address = null;
		try
		{
			socket = new PersistentMulticastSocket( port, 30000, true );
			// Asks for a 128,000-byte receive buffer on the NP socket.
			socket.setReceiveBufferSize( 128000 );
			// Receive calls wait at most 500 ms, as on the NMXP socket.
			socket.setSoTimeout( 500 );

			// The loop runs inside the try, so an unresolvable address ends it and no later
			// address in the list is joined.
			for( Iterator<String> iterator = conn.getMulticastAddressList().iterator(); iterator.hasNext(); )
			{
				address = iterator.next();
				InetAddress group = InetAddress.getByName( address );
				joinMulticastGroup( group, socket );
			}

		}
		catch( UnknownHostException e )
		{
			Log.warning( this, 9, "Cannot join multicast group " + address );
		}
		catch( SocketException e )
		{
			// A null socket means the constructor itself failed, which is fatal; otherwise the
			// socket exists and is returned even though its setup did not finish.
			if( socket == null )
			{
				Log.error( this, 7, "Failed to create multicast socket. ", e );
				System.exit( -1 );
			}
			Log.error( this, 8, "Failed to set receive buffer size on multicast socket.  ", e );
		}
		catch( IOException e )
		{
			Log.error( this, 7, "Failed to create multicast socket. ", e );
		}
		return socket;
	}

	private DatagramSender createDatagramSender( String addr, int port )
	{
		DatagramSender aDatagramSender = null;

		try
		{
			aDatagramSender = new DatagramSender( addr, port );
		}
		catch( IOException e )
		{
			Log.report( this, 11, 4, "Cannot create datagram sender to destination because: ." + e.toString() );
			System.exit( -1 );
		}

		return aDatagramSender;
	}

	private boolean handleConsole()
	{
		// returns false to signal termination
		try
		{
			while( getConsole().size() > 0 )
			{
				String input = getConsole().get( 200 );
				if( input == null )
				{
					continue;
				}
				if( input.equalsIgnoreCase( "QUIT" ) || input.equalsIgnoreCase( "EXIT" ) )
				{
					Log.report( this, 12, 2, "User exit." );
					return false;
				}
				else if( input.equalsIgnoreCase( "D" ) )
				{
					m_appLog.setVerbosity( 0 );
				}
				else if( input.equalsIgnoreCase( "V" ) )
				{
					m_appLog.setVerbosity( 1 );
				}
				else if( input.equalsIgnoreCase( "I" ) )
				{
					m_appLog.setVerbosity( 2 );
				}
				else if( input.equalsIgnoreCase( "M" ) )
				{
					m_appLog.move();
				}
				else
				{
					Log.warning( this, 13, "Invalid console input: " + input );
				}
			}

		}
		catch( IOException e )
		{
			// IO and interrupt errors both return true, so the application keeps running.
			Log.report( this, 14, 4, "Error moving log file: " + e.getMessage() );
			return true;
		}
		catch( InterruptedException e )
		{
			return true;
		}
		return true;
	}

	boolean isRunningOk( boolean isOk, String name )
	{
		if( !isOk )
		{
			Log.report( this, 15, 4, name + " is not running OK" );
		}

		return(isOk);
	}

	/**
	 * If the runner is not OK it is restarted once and checked again; the result after the restart
	 * decides. For example, a stopped sender that restarts cleanly gives true, so tick still feeds
	 * the watchdog.
	 */
	boolean isRunningOk( Runner runner, String name )
	{
		boolean ok = isRunningOk( runner.isRunningOk(), name );
		if( !ok )
		{
			Log.error( this, 16, name + "is not OK; restarting..." );
			runner.restart();
		}

		return(isRunningOk( runner.isRunningOk(), name ));
	}

	public boolean isRunningOk()
	{
		boolean isOk = true;
		// &= runs every check even after one fails, so each stopped runner gets its own restart
		// attempt.
		isOk &= isRunningOk( getUdpByteReceiver(), "UdpByteReceiver" );
		isOk &= isRunningOk( m_acqManager.getProcessingBlockThread().getConsumer(), "NpDataBlockProcessThread" );
		isOk &= isRunningOk( getNmxpPacketSender(), "NmxpPktSender" );
		isOk &= isRunningOk( getNmxpPacketReceiver(), "NmxpPktReceiver" );
		return isOk;
	}

	protected void body()
	{
		// Runs on each pass of the loop; the 200 ms sleep at the end sets the pace of console
		// polling.
		reportOnNewDate();
		if( getAppLog().reopenOnNewDate() )
		{
			writeBanner();
		}
		// Because of &=, once the flag is false it stays false and the loop ends.
		stayAlive &= handleConsole();
		sleep( 200 );
	}

	protected void tick()
	{
		if( isRunningOk() )
		{
			// The watchdog is fed only while every checked thread is running or could be
			// restarted.
			m_watchdog.hitWatchdog();
		}
		else
		{
			Log.report( this, 17, 5, "Thread died ... quitting ..." );
			stayAlive = false;
		}
	}

	protected void open()
	{
		// Starts the NP input thread before initialising the acquisition manager, then the NMXP
		// sender and receiver threads.
		getUdpByteReceiver().start();
		m_acqManager.init();
		getNmxpPacketSender().start();
		getNmxpPacketReceiver().start();
	}

	protected void close()
	{
		getUdpByteReceiver().stop();
		// The acquisition manager's processing-block thread is stopped directly.
		m_acqManager.getProcessingBlockThread().stop();
		getNmxpPacketSender().stop();
		getNmxpPacketReceiver().stop();
		Log.report( this, 18, 2, "NpToNmxp stopped." );
	}

	void sleep( int millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch( InterruptedException ie )
		{
		}
	}

	private void reportOnNewDate()
	{
		// Example: 172,800,000 ms / 86,400,000 = day 2; the value changes only at UTC midnight.
		long newDate = System.currentTimeMillis() / MILLIS_PER_DAY;
		if( newDate != getCurrentDate() )
		{
			setCurrentDate( newDate );
			reportSummary();
		}
	}

	private void reportSummary()
	{
		reportUptime();
		// Passing true makes each report go to the log.
		getNmxpPacketSender().reportStatus( true );		// force report to the log file.
		getNmxpPacketReceiver().reportStatus( true );	// force report to the log file.
	}

//--------------------------------------------------------------
// Report uptime
//--------------------------------------------------------------
	private long getUptimeSec()
	{
		return((System.currentTimeMillis() - getStartTime()) / 1000);
	}

	private void reportUptime()
	{
		long uptimeSec = getUptimeSec();
		// Whole days only; for example 90,061 seconds / 86,400 = 1 day.
		long uptimeDays = uptimeSec / (60 * 60 * 24);
		NmxDateFormat df = new NmxDateFormat( "HH:mm:ss" );
		Log.info( this, 19, "Uptime: " + uptimeDays + " days " + df.format( uptimeSec ) );
	}

	Watchdog getWatchdog()
	{
		return m_watchdog;
	}

//--------------------------------------------------------------
// access to private members
//--------------------------------------------------------------
	private void setWatchdog( Watchdog watchdog )
	{
		m_watchdog = watchdog;
	}

	AppLog getAppLog()
	{
		return m_appLog;
	}

	private void setAppLog( AppLog log )
	{
		m_appLog = log;
	}

	StringQueue getConsole()
	{
		return m_console;
	}

	private void setConsole( StringQueue queue )
	{
		m_console = queue;
	}

	long getCurrentDate()
	{
		return m_currentDate;
	}

	private void setCurrentDate( long date )
	{
		m_currentDate = date;
	}

	long getStartTime()
	{
		return m_startTime;
	}

	void setStartTime( long startTime )
	{
		m_startTime = startTime;
	}

	NpToNmxpConfig getConfig()
	{
		return m_config;
	}

	private void setConfig( NpToNmxpConfig config )
	{
		m_config = config;
	}

	// Sets the Naqs port and recreates all subsystems
	public void setNaqsPort( int port )
	{
		m_config.getConnectionConfig().setNaqsPort( port );
		createAllSubsystems();
	}

	NmxpPktReceiver getNmxpPacketReceiver()
	{
		return m_nmxpPacketReceiver;
	}

	NmxpPktSender getNmxpPacketSender()
	{
		return m_nmxpPacketSender;
	}

	private static void printUsageString()
	{
		String str = "";
		str += "NpToNmxp " + getVersion() + " is an application that receives packets in NP format, repackages the \n";
		str += "\tpackets to Nmxp format and sends them on to a NaqsServer on the local host.\n";
		str += "\nNpToNmxp " + getVersion() + " may be run without arguments if the NaqsServer version is\n";
		str += "\tat least 1.81.00 or later.";
		str += "\nFor NaqsServer version 1.80.05, only NpToNmxp versions 2.01.06 and older may be used.  ";
		str +=
				"\n\tNaqsServer versions older that 1.80.05 are not backwards compatible.";
		str += "\n\nNpToNmxp listens on default port: 32004.  If the NP instrument is sending data to any";
		str += "\n\tother port, then this port must be specified on the command line.\n";
		str += "\nExamples: \n>NpToNmxp \n\t- Listens on port 32004 for data streamed from NP instruments.";
		str += "\n>NpToNmxp 32004\n\t- same as above.";
		str += "\n>NpToNmxp 32006\n\t- Listens on port 32006 for data streamed from NP instruments.";
		System.out.println( str );
	}

	public static void main( String[] args )
	{
		// A single argument containing "?" prints the usage text and exits with 0.
		if( args.length == 1 && args[ 0 ].indexOf( "?" ) >= 0 )
		{
			printUsageString();
			System.exit( 0 );
		}
		int port = 32004;
		// Each argument is parsed as a port and the last one wins, so "32006" gives port 32006
		// instead of the default 32004; any argument that is not an integer prints the usage text
		// and exits with -1.
		for( int i = 0; i < args.length; i++ )
		{
			try
			{
				port = (new Integer( args[ i ] )).intValue();
			}
			catch( NumberFormatException e )
			{
				System.out.println( "Argument: " + args[ i ] + " must be an integer specifying port NpToNmxp listens on." );
				printUsageString();
				System.exit( -1 );
			}
		}

		NpToNmxp instance = new NpToNmxp( port );
		try
		{
			instance.start();
		}
		catch( Exception e )
		{
			// Exceptions from the run loop are logged as fatal together with the stack trace.
			Log.fatal( "NpToNmxp main", 20, "Error Message: " + e.getMessage() + "\nStack:\n" + Arrays.toString( e.getStackTrace() ) );
		}
	}
}
