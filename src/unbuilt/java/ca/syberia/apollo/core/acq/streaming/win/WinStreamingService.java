package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.configuration.ResourceRegistryApolloAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.streaming.DataStreamingService;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.StreamThrottleFactory;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.web.AbstractUdpByteReceiver;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This service is responsible for receiving Packets and transforming 
 * and streaming them using the WIN protocol.<br>
 * <br>
 * Incoming Packets are transformed into WinPackets.<br>
 * These WinPackets are then sent (streamed) via the WinPacketSender. <br>
 * Fields described below control how the sending of WinPackets is controlled: <br>
 * <ul> 
 * <li><b>IP Address</b> - String indicating HOSTNAME or IP address where WIN Packets
 * are sent.</li>
 * <li><b>PORT</b> - Is the port number used when sending WIN packets. </li>
 * </ul>
 * 
 * This service also handles the process of receiving re-transmission requests 
 * from the destination receiving station.
 */
public class WinStreamingService implements Observer, NpPacketObserver, 
        DataStreamingService {

  /**
   * Period at which to monitor the time status.
   */
  private static final int TIME_MONITOR_PERIOD_SECONDS = 60;

  /**
   * Each WinPacket covers exactly one second of data, and addToWinPacket steps through a packet's
   * time span in steps of this size.
   */
  private static final long WIN_PACKET_DURATION_NANOS = 1000000000L;

  private static final long STAGNANT_PACKET_TIMEOUT_S = 5; // SECONDS

  /**
   * Starts at five seconds and only ever grows, because addToWinPacket takes the maximum of this
   * value and each new estimate.
   */
  private long m_stagnantPacketTimeoutNanos = Time.secondsToNanos(STAGNANT_PACKET_TIMEOUT_S);
  
  /**
   * Represents the last time when we checked for incomplete packets to clear.
   */
  private long m_lastStagnantCheckTimeNanos = Time.nowNanos();

  /**
   * Guards packet assembly, sending, and the start/stop done by the time monitor timer and by
   * configuration updates. Java monitors are reentrant, so streamPacket can take it again while
   * processPacket holds it.
   */
  protected final Object m_streamingMutex = new Object( );

  private final StreamThrottle m_throttle;  
  
  private WinPacketSender m_packetSender;

  private AbstractUdpByteReceiver m_udpfragmentReceiver;  
  private WinReTxRequestHandler m_retxHandler;

  private DatagramSocket m_senderReceiverSocket;
  private Timer m_timerMonitor;

  private final WinStreamingFactory m_winFactory;

  /**
   * Partially filled WinPackets, keyed by their start second in nanoseconds. The map is created on
   * first store, so null means nothing has been stored yet.
   */
  private HashMap m_incompletePackets;

  /**
   * -1 and null mean the value has not been read from the resource yet. updateCachedMembers
   * refreshes both when the configuration changes.
   */
  private int m_cachedExpectedChannels = -1;
  private Boolean m_cachedExpectTrident = null;

  public WinStreamingService( WinStreamingFactory winFactory ) {
    // Registering here means configuration changes reach update() from construction on, before the
    // throttle and factory fields are assigned.
    getWinStreamingResource().registerStreamingObserver( this );

    m_throttle = createStreamThrottle();
    m_winFactory = winFactory;
  }

  /**
   * Registers this streaming service as an observer for all data.
   *   Each time new data is received it is then transferred via WIN
   * @param dataMonitor
   */
  public void registerAsAllDataObserver( DataMonitor dataMonitor) {
    if( dataMonitor != null) {
      dataMonitor.registerAllDataObserver( this );
    }
  }

  public void removeFromAllDataObserver( DataMonitor dataMonitor) {
    if( dataMonitor != null) {
      dataMonitor.removeObserver( this );
    }
  }

  public void pauseReTxRequestHandler() {
    if( m_retxHandler != null && isStreamingEnabled( ) ) {
      m_retxHandler.pause( );
    }
  }

  public void unpauseReTxRequestHandler() {
    if( m_retxHandler != null && isStreamingEnabled( ) ) {
      m_retxHandler.unpause( );
    }
  }


  /**
   * Returns the resource owner for Win streaming.
   * 
   * @return WinStreamingResourceOwner
   */
  public static WinStreamingResourceOwner getWinStreamingResource() {
    return ( (ResourceRegistryApolloAcquisition) ConfigServiceFinder.get( ).getResourceRegistry(
                MyInstrumentId.get( ) ) ).getWinStreamingResourceOwner( );
  }

  protected boolean shouldMonitorTimeStatus( InetAddress address ) throws UnknownHostException {
    if( getThrottle() == null) {
      return false;
    }

    return getThrottle().shouldMonitorTimeStatus( address );
  }

  /**
   * Returns true if the sending portion of the Udp Sender Receiver is started.
   * 
   * @return boolean
   * @throws IOException
   */
  private boolean isUdpSenderStarted( ) throws IOException {
    PacketSender packetSender = getPacketSender( );
    return ( packetSender != null && packetSender.isRunningOk( ) );
  }

  private boolean isReTxRequestHandlerReadyToStart() {
    WinReTxRequestHandler txRequestHandler = getReTxRequestHandler( );
    return ( txRequestHandler != null && !txRequestHandler.isAlive( ) );
  }

  /**
   * Checks whether a packet originates from this instrument
   * or another one that's aggregated as part of a Trident/Netquakes recorder.<br>
   * If it is from another one, then this method will check that that 
   * the trident is defined 
   * @param packet
   * @return true if it matches this instrumentId
   */
  private boolean checkPacketOriginatesHere( NPPacket packet) {
    InstrumentId thisId = MyInstrumentId.get( );
    InstrumentId thatId = packet.getHeader( ).getDataSource( );

    if( thatId.equals( thisId ) ) {
      return true;
    }

    List otherLocalInstruments = ((AcquisitionLocator) GlobalServiceLocator.getServiceLocator() ).getSecondaryInstruments();

    // There are multiple Netquakes...not supported
    if( otherLocalInstruments.size() > 1) {
      if( Log.isError() ) {
        Log.error( this, 996, "There are " + otherLocalInstruments.size() + " secondary instruments." + 
            " Win Streaming supports only one secondary instrument.");
      }
      return false;
    }

    // If Trident is defined and matches the InstrumentId as the configured 'Trident instrument id'...
    // then return true
    if( otherLocalInstruments.size() == 1 && expectTrident() && otherLocalInstruments.get( 0 ).equals( thatId ) ) {
      return true;
    }

    return false;
  }

  /**
   * Converts NP packets into packets suitable sending 
   * via a UDP packet.
   * 
   * @param packet - NpPacket
   */
  public void processPacket( NPPacket packet ) {
    try {
      synchronized ( m_streamingMutex ) {
        if( isStreamingEnabled( ) &&
                isUdpSenderStarted( ) && 
                shouldStream( packet ) ) {  

          // Stale partial packets are swept only when a packet arrives, so nothing is swept while
          // data is not flowing.
          if( checkPacketOriginatesHere( packet)) {
            clearStagnantPackets();
            addToWinPacket(packet);            
          }          
        }
      }
    }
    catch (IOException e ) {
      Log.error( this, 990, "problem with streaming WIN data", e );
    }
  }

  private void addToWinPacket( NPPacket packet) throws IOException { 
    int channelId = getWinChannelForNPChannel( packet.getBandId() );
    if( channelId == -1) {
      // Band channel not found 
      // Probably an aux or other channel
      return;
    }


    // Only the first payload is used. shouldStream has already limited packets to time-series
    // bands, which this cast relies on.
    TimeSeriesPayload payload = (TimeSeriesPayload) packet.getPayloads().get( 0);
    int[] data = payload.getSamples();
    SampleRate sampleRate = payload.getSampleRate();

    // Estimate the maximum delay that we may encounter for stagnant packets.
    // A stagnant packet is a Win Packet in memory that has not been 
    // touched in a while.
    m_stagnantPacketTimeoutNanos = Math.max( m_stagnantPacketTimeoutNanos, 
        estimateMaximumDelay( data, sampleRate) );

    long packetEndTime = packet.getEndTime();
    // Starts at the whole second that holds the packet start and stops before the end time. For
    // example, a packet from 12.3 s to 14.0 s touches the WinPackets for seconds 12 and 13.
    for( long secondInNanos = Time.secondsToNanos( Time.nanosToSeconds( packet.getTime() ) );
      secondInNanos < packetEndTime; secondInNanos += WIN_PACKET_DURATION_NANOS) {


      WinPacket win = findIncompletePacket( secondInNanos );
      if( win == null) {
        // The channel count fixes how many channels a WinPacket needs before it counts as full.
        win = new WinPacket( secondInNanos, getExpectedWinChannels() );
        storeIncompletePacket( win );
      }       

      // addData returns true once the packet is full. streamPacket then sends it and drops it from
      // the incomplete table.
      if( win.addData( channelId, sampleRate.getSampleRate(), data, packet.getPacketRange() ) ) {
        // This win packet is full and can be sent now:
        streamPacket( win);
      }    
    }


  }

  /**
   * Estimates the maximum delay that may be encountered..
   * 
   * This value is important as it's a way of determining a stagnant packet.
   * (A packet that is in memory that probably will not be filled.)<br>
   * <br>
   * If there are multiple different sample rates present....
   * it would be important to have a maximum value of all of them.
   * 
   * At the end of the day, the value provided it an estimate...used
   * simply to determin when a win packet should be sent out.
   * 
   * @param data
   * @param sampleRate
   * @return maximum delay in NANOSECONDS
   */
  private long estimateMaximumDelay( int[] data, SampleRate sampleRate ) {
    // the estimation of maximum delay will use the sample rate and the number of samples.    
    //   maximum will be 1.5 times the delay required to get the number of 
    //   samples at the given sample rate.  
    return (long) Math.ceil(   
        Time.secondsToNanos( ( ((double) data.length) / sampleRate.getSampleRateAsDouble( ) ) * 1.5 ) );
    
  }

  private int getExpectedWinChannels( ) {
    if( m_cachedExpectedChannels == -1) {
      setExpectedWinChannels( );
    }

    return m_cachedExpectedChannels;
  }

  private void setExpectedWinChannels( ) {
    // Just setup the channels that will be expected
    m_cachedExpectedChannels = getWinStreamingResource( ).getNumberEnabledChannels( );
  }

  /**
   * Returns whether a Trident instrument is expected, as reported
   * by the Win streaming resource (cached).
   *   
   * @return boolean
   */
  private boolean expectTrident() {
    if( m_cachedExpectTrident == null ) {
      setExpectTrident( );
    }

    return m_cachedExpectTrident.booleanValue( );
  }

  private void setExpectTrident( ) {
    m_cachedExpectTrident = getWinStreamingResource( ).expectTrident( );
  }

  private int getWinChannelForNPChannel(BandId NPbandId) {
    return getWinStreamingResource( ).getWinChannelForNPChannel( NPbandId );
  }

  /**
   * Stores an incomplete/partial packet into table of incomplete packet...
   * @param win
   */
  private void storeIncompletePacket( WinPacket win) {
    if( m_incompletePackets == null) {
      m_incompletePackets = new HashMap< Long, WinPacket>();
    }

    m_incompletePackets.put(  new Long( win.getTimeNanos() ), win );
  }

  private void removePacketFromIncomplete( WinPacket winPacket) {
    m_incompletePackets.remove( new Long( winPacket.getTimeNanos() ) );
  }

  /**
   * Clears dead packets:<br>
   * <br>
   * - Packets that have remained untouched for a large period <br> 
   */
  private void clearStagnantPackets() {
    long currentTimeNanos = Time.nowNanos();
    // The scan runs at most once per timeout period, not on every packet.
    if( currentTimeNanos - m_lastStagnantCheckTimeNanos < m_stagnantPacketTimeoutNanos ) {
      return;
    }

    m_lastStagnantCheckTimeNanos = Time.nowNanos();

    if( m_incompletePackets == null) {
      return;
    }

    // Entries are removed through the iterator, so the map can be changed during the walk without
    // a ConcurrentModificationException.
    Iterator it = m_incompletePackets.keySet().iterator();
    while( it.hasNext() ) {
      Long winPacketSecondInNanos = (Long) it.next();
      long timeElapsedNanos = currentTimeNanos 
          - findIncompletePacket( winPacketSecondInNanos ).getLastTouched();      

          // Stagnant win packet! Remove from incomplete:
          if(  timeElapsedNanos  > m_stagnantPacketTimeoutNanos) {

            if( findIncompletePacket( winPacketSecondInNanos ).hasTimeTear() && Log.isWarning() ) {
              Log.warning( this, 20, "Removing a stagnant WinPacket (second " + 
                  findIncompletePacket( winPacketSecondInNanos).getTimeWholeSeconds() + ") with Time-tear status." );
            }

            if( !findIncompletePacket( winPacketSecondInNanos).isComplete() && Log.isVerbose() ) {
              Log.verbose( this, 21, "Removing a stagnant WinPacket (second " + 
                  findIncompletePacket( winPacketSecondInNanos).getTimeWholeSeconds() + ") with Incomplete data." );
            }

            // Stagnant packets are discarded without being sent.
            it.remove();
          }
    }
  }

  private WinPacket findIncompletePacket( long startTimeInNanos ) {
    return findIncompletePacket( new Long( startTimeInNanos ) );
  }

  private WinPacket findIncompletePacket( Long startTimeInNanos) {
    if( m_incompletePackets == null) {
      return null;  // empty
    }
    return (WinPacket) m_incompletePackets.get( startTimeInNanos );
  }

  private void streamPacket( WinPacket packet ) throws IOException {
    synchronized( m_streamingMutex ) {
      if( isStreamingEnabled( ) && isUdpSenderStarted( ) ) {
        getPacketSender( ).put( packet );
        // The packet is removed from the incomplete table only after it has been handed to the
        // sender.
        removePacketFromIncomplete( packet );

        // The retransmission handler starts lazily, after the first complete packet is sent and
        // only once the store is ready.
        if( isReTxRequestHandlerReadyToStart( ) && StoreReady.is( ) ) {
          startReTxRequestHandler( );
        }
      }
    }
  }  

  /**
   * Returns true if the NPacket should be queued to the packetSender,
   * only packets that contain TIME-SERIES DATA units are permitted.
   *
   * @param packet - NpPacket
   * @return boolean
   */
  private boolean shouldStream( NPPacket packet ) {
    if( packet != null) {
      return packet.getBandId( ).isTimeSeries( );
    }

    return false;
  }

  /**
   * Tells the packet sender to start 'sending' packets to its destination.
   * 
   * Also starts the new time monitor.
   */
  public void startSender() throws IOException {
    try {
      // UnknownHostException is an IOException, so a failure to resolve the address is rethrown by
      // the first catch, not logged.
      InetAddress address = getInetAddress();
      if( !isStreamingEnabled( ) ) {
        return;
      }

      // If the throttle says to discontinue, no sender is created here. The time monitor started
      // just before can start it later, once the throttle allows streaming.
      if( isOkayToStartTimeMonitor( address ) ) {
        startTimeMonitor();

        // Don't start streaming if the throttle says to discontinue.
        if( shouldDiscontinueStreaming() ) {       
          return;
        }
      }

      if( Log.isVerbose() ) {
        Log.verbose( this, 41, "Starting WIN Streaming..." );
      }  


      // The sender must exist before the receiver. Otherwise getPacketSender in
      // setupAndStartUdpReceiver would re-enter startSender.
      setupAndStartWinPacketSender();

      setupAndStartUdpReceiver();

    }
    catch (IOException e) {    
      throw e;
    }
    catch (Exception e) {
      // Any other failure while resolving the destination is only logged.
      Log.warning( this, 991, "Problem with retrieving the WIN destination IP address or port number" );
    }

  }  

  private void setupAndStartWinPacketSender() throws IOException {
    // NOTE: Remember here that the same datagram socket is passed to both the transmit/sender
    // and the receive side (ReTxRequest receiver)
    m_packetSender = getWinFactory( ).createPacketSender( getDatagramSocket( ), getIpAddress( ), getPortNumber( ) );

    m_packetSender.setThroughput( getMaximumStreamingOutput( m_packetSender.getAddress() ) );
    m_packetSender.start( );

  }

  private WinStreamingFactory getWinFactory() {
    return m_winFactory;
  }

  /**
   * Returns the current InetAddress of the HOST to which packets are being sent.
   * 
   * @return InetAddress
   * @throws UnknownHostException
   */
  private InetAddress getInetAddress( ) throws UnknownHostException {
    InetAddress address = InetAddress.getByName( getIpAddress() );
    if( address == null ) {
      address = InetAddress.getLocalHost( );
    }

    return address;
  }

  public boolean isOkayToStartTimeMonitor( InetAddress address ) throws
          UnknownHostException {
    return ( isStreamingEnabled( ) && shouldMonitorTimeStatus( address ) );
  }

  private void setupAndStartUdpReceiver() throws IOException {
    // The receiver and its handler are created together, once, until stop() clears them.
    if( m_udpfragmentReceiver == null && isStreamingEnabled( ) ) {
      // Ok to start the UDP Receiver.  It's startup when the PacketSender
      // starts up.
      m_retxHandler = getWinFactory( ).createReTxRequestHandler( getPacketSender() );
      m_udpfragmentReceiver = getWinFactory( ).createAbstractUdpByteReceiver( getDatagramSocket( ), m_retxHandler );

      m_udpfragmentReceiver.start( );
    }
  }  

  /**
   * Returns the UDP socket used for sending and receiving PACKETS/RETX-REQUESTS.
   * m_packetSender & m_udpfragmentReceiver always share the same DatagramSocket
   * 
   * Note however, that we do not initialize it at startup time. Rather,
   * it will get initialized when we attempt to send packets to the packetSender.
   * 
   * @return DatagramSocket 
   * @throws IOException
   */
  private DatagramSocket getDatagramSocket( ) throws IOException {
    if( m_senderReceiverSocket == null ) {
      // A socket created without arguments binds to any free local port.
      setDatagramSocket( new DatagramSocket());
    }

    return m_senderReceiverSocket;
  }

  private void setDatagramSocket( DatagramSocket socket ) {
    m_senderReceiverSocket = socket;
  }  

  public boolean isStreamingEnabled( ) {
    return getWinStreamingResource( ).isStreamingEnabled( );
  }

  public String getIpAddress( ) {

    return getWinStreamingResource( ).getIpAddress( );
  }

  public int getPortNumber( ) {
    return getWinStreamingResource( ).getPortNumber( );
  }


  public void startReTxRequestHandler( ) throws IOException {
    if( getReTxRequestHandler( ) == null) {
      // Creates the handler, and its receiver, if none exists yet.
      setupAndStartUdpReceiver( );
    }

    if( Log.isVerbose( ) ) {
      Log.verbose( this,  78, "Starting WIN ReTxRequest Handler..." );
    }

    if( getReTxRequestHandler( ) != null) {
      getReTxRequestHandler( ).start( );
    }
  }

  private WinReTxRequestHandler getReTxRequestHandler(  ) {
    return m_retxHandler;
  }

  /**
   * Stops the streaming udp packets.
   * 
   */
  public void stop() {
    // The receiver and handler are stopped before the sender. The shared socket is closed last,
    // after both of its users have stopped.
    if( m_packetSender != null) {
      if( Log.isVerbose() ) {
        Log.verbose( this, 40, "Stopping WIN Streaming..." );
      }

      if( m_udpfragmentReceiver != null) {
        m_udpfragmentReceiver.stop();
        m_udpfragmentReceiver = null;

        m_retxHandler.stop();
        m_retxHandler = null;
      }

      m_packetSender.stop( );
      m_packetSender = null;

      m_senderReceiverSocket.close( );
      m_senderReceiverSocket = null;
    }
  }

  public void updateStreamingWinPacketsDestination() {        
    synchronized( m_streamingMutex ){

      // Streaming was disabled while a sender was running: the monitor is cancelled and everything
      // is shut down.
      if( m_packetSender != null && !isStreamingEnabled( ) ) {   
        cancelTimerMonitor();  

        // WIN Streaming is DISABLED -- STOP streaming 
        stop();
      }
      else {
        if( isStreamingEnabled() ) {

          try {
            // Initialize the time monitor timer:
            startTimeMonitor();

            PacketSender sender = getPacketSender();
            if( sender != null ) {
              sender.setAddress( getIpAddress() );
              sender.setPort( getPortNumber() );
              int maximumStreamingOutput = getMaximumStreamingOutput( sender.getAddress() );
              // A value of -1 (no throttle) or 0 turns throttling off rather than setting a zero
              // rate.
              if( maximumStreamingOutput > 0 ) {
                sender.setThroughput( maximumStreamingOutput );
              }
              else {
                sender.disableThrottle();
              }


            }

            // Channel count and Trident expectation are reread so new WinPackets follow the new
            // configuration.
            updateCachedMembers();
          }
          catch (IOException e) {        
            Log.error( this, 992, "Problem with WIN streaming destination", e );
          }
          catch (Exception ex ) {
            // Any other failure is only logged.
            Log.error( this, 993, "Problem with WIN Retrieval resource value or streaming destination", ex );
          }
        }
      }
    }
  } 

  private void updateCachedMembers() {
    setExpectedWinChannels( );

    setExpectTrident( );
  }


  private void startTimeMonitor( ) throws UnknownHostException {   
    // Cancelling first ensures that at most one monitor timer runs at a time.
    cancelTimerMonitor();

    if( shouldMonitorTimeStatus( getInetAddress() ) ) {
      m_timerMonitor = startTimeMonitor( Time.secondsToMillis( TIME_MONITOR_PERIOD_SECONDS ) );
    }
  }

  private void cancelTimerMonitor() {
    if( m_timerMonitor != null ) {
      m_timerMonitor.cancel();
      m_timerMonitor = null; 
    }    
  }


  /***
   * Convenience method that returns the maximum streaming output acceptable 
   * for the provided address.
   * 
   * @param address - the streaming destination address.
   * @return int, or -1 if there is no throttle
   */
  public int getMaximumStreamingOutput( InetAddress address ) {
    if( getThrottle() == null) {
      return -1;
    }

    return getThrottle().getMaximumStreamingOutput( address );
  }

  /** 
   * Returns the StreamThrottle related to this StreamingService
   * 
   * @return StreamThrottle
   */
  public StreamThrottle getThrottle() {   
    return m_throttle;
  }

  private StreamThrottle createStreamThrottle() {
    return getStreamThrottleFactory().createStreamThrottle( getWinStreamingResource().getThrottleResourceOwner() ); 
  }
  private StreamThrottleFactory getStreamThrottleFactory() {
    return ((AcquisitionLocator) GlobalServiceLocator.getServiceLocator() ).getThrottle();
  }

  public boolean isDataStreamingStopped() {
    return ( m_packetSender == null || !m_packetSender.isRunningOk() );
  }



  private WinPacketSender getPacketSender() throws IOException {
    // Asking for the sender starts it. The result can still be null if streaming is disabled or
    // the throttle blocks it.
    if( m_packetSender == null ) {
      startSender();
    }

    return m_packetSender;
  }

  /***
   * Used by the ResourceOwner to indicate that streaming options have changed, and that
   * this service implementation must reset.
   *   
   * @param o
   * @param arg
   */  
  public void update( Observable o, Object arg ) {
    updateStreamingWinPacketsDestination();
  }

  /***
   * Returns true if the StreamThrottle allows streaming to carry on.
   * Note: this is different from shouldDiscontinueStreaming.
   * 
   * @return boolean
   */
  public boolean shouldContinueStreaming() {
    return getThrottle().shouldContinueStreaming();
  }  


  /***
   * Returns true if the StreamThrottle says streaming should be discontinued.
   * 
   * @return boolean
   */
  public boolean shouldDiscontinueStreaming() {
    return getThrottle().shouldDiscontinueStreaming();
  }    

  /**
   * This TIMER handles starting and stopping the DATA from streaming
   * based on the StreamThrottle.
   * 
   * @param period - the period (in milliseconds) in which to repeat the check
   * @return a new Timer instance.
   */
  private Timer startTimeMonitor( long period ) {
    // A daemon timer does not keep the JVM alive. The task runs at once and then once every
    // period.
    Timer newTimer = new Timer( true );

    newTimer.schedule( new TimerTask() {

      public void run( ) {
        synchronized( m_streamingMutex ) {
          // Discontinuing takes precedence. A restart is tried only when the throttle allows it
          // and the sender is not running.
          if( shouldDiscontinueStreaming() ) {
            stop();
          }
          else {
            if ( shouldContinueStreaming() && 
                    isDataStreamingStopped() ) {
              stop();
              try {
                startSender();
              }
              catch (IOException e) {
                if( Log.isError() ) {
                  Log.error( this, 994, "Restarting Win Data Streaming IO error", e );
                }
              }
            }
          }

        }
      }
    }, 0, period );

    return newTimer;    
  }

  public long getStagnantPacketTimeout() {
    return m_stagnantPacketTimeoutNanos;
  }
}
