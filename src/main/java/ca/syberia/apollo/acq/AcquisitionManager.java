package ca.syberia.apollo.acq;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.configuration.CommunicationsResourceOwner;
import ca.syberia.apollo.configuration.SerialPortOneResourceOwner;
import ca.syberia.apollo.configuration.StreamingDataResourceOwner;
import ca.syberia.apollo.configuration.TDMAResourceOwner;
import ca.syberia.apollo.status.SohDataMap;
import ca.syberia.apollo.status.SohDataValue;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.IndexedToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.GapRange;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.ClosedStoreException;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <b>Description:<b><br>
 * The AcquistionManager is responsible for retrieving data from the digitizer
 * and saving to the local data store. The core functions of the manager are:
 * <ul>
 * <li>find and request gaps in time seres data</li>
 * <li>retrieve periodic state-of-health (SOH) data</li>
 * <li>manage the active bands on the digitizer for which you can retrieve data
 */
public class AcquisitionManager implements Observer {

  public static final String DEFAULT_FILE_STORAGE_FILE_NAME = "tempStorageOfPackets";
  public static final String PRIVATE_DATASRC = "http://vendor.example/04/private";
  public static final String NMXP_MEDIA_TYPE = "application/dns.ca.nmx.nmxp";
  /**
   * Media type for NP.
   */
  public static final String NP_MEDIA_TYPE = "application/dns.ca.nmx.np";
  /**
   * Media type for BRDF.
   */
  public static final String NP_BRDF_MEDIA_TYPE = "application/dns.ca.nmx.brdf";
  /**
   * Media type for metadata xml.
   */
  public static final String NP_META_MEDIA_TYPE = "application/dns.ca.nmx.meta";
  /**
   * Media type for single data point
   */
  public static final String NP_DATA_MEDIA_TYPE = "application/dns.ca.nmx.data";
  /**
   * Minimum amount of data needed to do periodic processing.
   */
  public static final int FLUSH_DATA_AMOUNT = 51200;
  public static final int DATA_TO_READ_FROM_FILE = 52224;
  /**
   * 1000 milliseconds per second.  Used for conversion
   */
  private static final int MILLISECONDS_PER_SECOND = 1000;
  /**
   * Go through the gaps in the gap queue x times before re-calculating the
   * gaps.
   */
  private static final int TIMES_THROUGH_GAP_QUEUE = 3;
  /**
   * The URL suffix to the oldest packet time status RDF
   */
  private static final String OLDEST_PACKET_TIME_URLSUFFIX = "status/oldestPacketTime";
  /**
   * Default time is set to be 2004-10-12 00:00:00.000
   */
  private static final long OLDEST_PACKET_DEFAULT_TIME = 1097539200000l;
  /**
   * 1000000 nanoseconds/millisecond.  used for some conversions.
   */
  private static final int NANOSECONDS_PER_MILLISECOND = 1000000;
  /**
   * Create a new metadata packet every x soh packets
   */
  private static final int META_FREQUENCY = 1000;
  /**
   * Size of queue that will keep the last x packets transmitted for retx
   * requests
   */
  private static final int RETX_QUEUE_LENGTH = 100;
  /**
   * 60 seconds per min
   */
  private static final int SIXTY_SECOND = 60;
  private static AcquisitionManager m_instance = null;
  /**
   * Queue of BandIds that need gap filling requests
   */
  private GapRequestQueue gapQueue;
  /**
   * Denotes the oldest packet time the ARM has. This is needed in case the ARM
   * returns a bad value for a the oldest packet time it has
   */
  private long m_oldestPacketTime = OLDEST_PACKET_DEFAULT_TIME;

  /**
   * Map (Hash table) of band acquisition records
   */
  private BandAcquisitionMap m_bandAcquistionMap = null;
  /**
   * Have we gotten a POSTed block since startup?
   */
  private boolean m_gotPost = false;
  /**
   * Percentage done parsing a block of packets
   */
  private int m_blockPercentDone = 0;
  /**
   * UDP Packet Sender
   */
  private UdpPacketSender m_udpPacketSender = null;
  /**
   * UDP Packet Receiver
   */
  private UdpPacketReceiver m_udpPacketReceiver = null;
  /**
   * ReTransmit Request Handler
   */
  private ReTxRequestHandler m_retxHandler = null;
  /**
   * InstrumentId for this digitizer station
   */
  private InstrumentId m_dataSource;
  /**
   * Amount of data that has been parsed from a data block since the last
   * flush.
   */
  private int m_dataReadSinceLastFlush = 0;
  /**
   * Did the periodic flush succeed
   */
  private boolean m_flushSucceeded = true;
  /**
   * Has an NP packet been received since the last tick
   */
  private boolean m_receivedSinceLastHeartbeat = false;
  /**
   * The activity count for the Store at the last heartbeat.
   */
  private int m_lastStoreActivityCheck;
  /**
   * Apollo contoller SOH sequence number. This is a non-essential property.
   * -1 means it hasn't been referenced or intialized yet.
   */
  private int m_sohSequenceNumber = -1;
  /**
   * Apollo contoller SOH metadata sequence number. This is related to the
   * last SOH metadata packet created. A new metadata packet is generated if
   * the number of bands have changed. This is a non-essential property. -1
   * means it hasn't been referenced or intialized yet.
   */
  private int m_sohMetadataSequenceNumber = -1;
  /**
   * Apollo controller SOH meta number of packets since last SOH meta
   * creation.
   */
  private int m_sohPacketsMadeSinceLastMeta = -1;
  /**
   * Packet that contains the last Controller SOH Metadata
   */
  private SohControllerMetaNPPacket m_lastMetaPacket;
  /**
   * Is the AcquisitionManager closed for business.
   */
  private boolean m_closed = false;
  /**
   * Used for statistics, number of time series data packets processed
   */
  private long m_dataPacketsProcessed;
  /**
   * Used for statistics, number of times SOH data packets processed
   */
  private long m_sohPacketsProcessed;
  // Object for synchronizing modification of the dataPacketsProcessed and
  // sohPacketsProcessed
  private Object m_synchIncrementsObject = new Object();
  Object m_synchFileStorageObject = new Object(); // synch access
  // for the
  // fileStorage
  // of packets
  // objects
  private ProcessGapRequests m_gapRequestThread = null;
  // Set of FileStorage files for storing packets. The key is the ip address.
  private HashMap m_fileStorageOfPacketsMap;
  // Number of the last FileStorage file name handed out.
  private int m_fileStorageFileNumber = 0;
  // Directory where the files goes to
  private String m_directoryOfFileStorage;
  private boolean m_processingFileStorage = false;
  private boolean m_cannotCreateFileStorage = false;
  private Timer timeMonitor;

  protected Object m_streamingMutex = new Object();

  boolean tdmaEnabledOnStartup;
  int tdmaSlotDurationOnStartup;

  /**
   * Accessor for the singleton instance of the AcquistionManager.
   *
   * @return the AcquisitionManager instance.
   */
  public static AcquisitionManager instance() {
    if (m_instance == null) {
      m_instance = new AcquisitionManager();
    }
    return m_instance;
  }

  /**
   * Constructor. Private to ensure singleton status of the AcquisitionManager.
   */
  private AcquisitionManager() { }

  // Accessors for blockPercentDone.

  /**
   * Get the percentage done of the parsing of an acquired data buffer
   *
   * @return the percentage done.  0..100.
   */
  public int getBlockPercentDone() {
    // Example: 25600 of 51200 bytes consumed gives 100 * 25600 / 51200 = 50. The value is updated
    // after each packet in processDataBlock.
    return m_blockPercentDone;
  }

  // Application Lifecycle methods.
  public void open() {
    if (StreamingDataResourceOwner.instance() != null) {
      StreamingDataResourceOwner.instance().addAllResourceObserver(this);
    }
    setClosed(false);
    if (Log.isVerbose()) {
      Log.verbose(this, 75, "Opening Acquisition Manager");
    }
    if (TDMAResourceOwner.instance() != null) {
      // The TDMA enabled flag and slot duration are captured here. Streaming and throughput
      // decisions later use these copies, not the live settings.
      tdmaEnabledOnStartup = TDMAResourceOwner.instance().isTDMAEnabled();
      tdmaSlotDurationOnStartup = TDMAResourceOwner.instance().getSlotDurationIntegerValue();
    }
  }

  /**
   * Close the AcquistionManager. The <code>closeIfGapsArentFilledInSeconds</code>
   * parameter is used to specify how long the AcquisitionManager should spend
   * trying to fill gaps before returning.
   *
   * @param closeIfGapsArentFilledInSeconds - wait this long before closing
   */
  public void close(int closeIfGapsArentFilledInSeconds) {
    if (Log.isVerbose()) {
      Log.verbose( this, 1, "Trying to fill all gaps within " + closeIfGapsArentFilledInSeconds + " seconds." );
    }
    // Gap filling needs a ready store; otherwise closing goes ahead at once.
    if (validStore() && NPStore.instance().isReady()) {
      fillGapsFor(closeIfGapsArentFilledInSeconds);
    }
    close();
  }

  /**
   * Allows the acquire manager can obtain the updated address and port for
   * which data should be streamed
   */
  public void update(Observable observable, Object arg) {
    // StreamingDataResourceOwner calls this as the observer registered in open().
    updateStreamingNPPacketsDestination();
  }

  /**
   * Attempt to close and clean up all resources associated with the
   * AcquisitionManager.
   */
  private void close() {
    if (Log.isDebug()) {
      Log.debug(this, 42, "Closing AcquisitionManager...");
    }
    // Marked closed first, so processDataBlock rejects new blocks while resources are torn down.
    setClosed(true);
    // close the streaming manager. Note: since the streaming manager
    // processes packets, it should be closed before closing the data store.
    stopDataStreaming();
    // Return if Store isn't there.
    if (validStore() == false) {
      return;
    }
    if (Log.isDebug()) {
      Log.debug(this, 39, "Closing the Store...");
    }
    // The band map cleared just after this was loaded from this store. The next access reloads it.
    NPStore.instance().close();
    // We have shutdown the store so also clear the bandAcquisitionMap.
    clearBandAcquistionMap();

  }

  /**
   * Fully shutdown the AcquisitionManager. Will automatically close if called
   * without close(int) being called on the AcquisitionManager.
   */
  public void shutdown() {
    close();
    // The next instance() call builds a new manager with default state, which is not opened until
    // open is called.
    m_instance = null;
  }

  /**
   * Does the ACQ have a valid store. Convenience method for handling
   * exceptions.
   *
   * @return true if there is a valid store
   */
  public boolean validStore() {
    try {
      // NPStore.instance() throws when no store is available, and that is reported here as false.
      NPStore.instance();
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Fill gaps for <code>seconds</code> wait for gaps to be filled up to the
   * specified amount of seconds before giving up
   *
   * @param seconds - try filling for this long
   */
  public void fillGapsFor(int seconds) {
    long start = System.currentTimeMillis();
    int milliseconds = seconds * MILLISECONDS_PER_SECOND;
    processGapRequests();

    // A seconds value of 0 or less starts gap processing without waiting. The check below then
    // stops the thread if it is still running. Example: 30 seconds allows up to 30000 ms of
    // one-second polls.
    while (isProcessingGapRequests() && seconds > 0
      && (System.currentTimeMillis() - start) < milliseconds) {
      if (Log.isDebug()) {
        Log.debug(this, 37, "Waiting for gap requests to finish ... ");
      }
      try {
        Thread.sleep(MILLISECONDS_PER_SECOND);
      } catch (InterruptedException ex) {
        // keep waiting until the time is up
      }
    }
    if (isProcessingGapRequests()) {
      if (Log.isVerbose()) {
        Log.verbose(this, 2, "Stopped trying to fill gaps...");
      }
      // The thread is asked to stop and given up to 2 seconds to finish before closing continues.
      getGapRequestThread().setStayAlive(false);
      try {
        getGapRequestThread().join( 2000L );
      } catch (InterruptedException ex) {
      // the thread was interrupted or it timed out.
      }
    }
    else if( Log.isVerbose() ) {
      Log.verbose( this, 3, "All gaps filled" );
    }
  }

  /**
   * Process a post of data blocks received from a remote host.
   *
   * @param dataBuffer - the buffer containing 1 or more NP packets.  The
   * buffer can be filled to only upto its 'length'.
   *
   * @return the number of objects processed from the input stream
   */
  public int processPost(AddressableDataBuffer dataBuffer) {
    // Marks that a POST arrived even when no packet in it parsed.
    int numObjects = processDataBlock(dataBuffer, true, false);
    setGotPosttedData();
    return numObjects;
  }

  /**
   * Process an NP Packet.
   *
   * @param packet        - the NP Packet to process
   * @param processingFromFile - are we processing this packet from a file
   */
  public void processNPPacket(NPPacket packet, boolean processingFromFile) {
    try {
      // Packets without a source address are tagged with this host's address. This makes them
      // internal for the heartbeat, and this address (with the default port appended where one is
      // set) becomes their band server.
      processNPPacket(new AddressableNPPacket(getLocalhostAddress(), packet), processingFromFile);
    } catch (UnknownHostException e) {
      Log.error(this,5,"Could not create AddressableNPPacket",e);
    }
  }

  /**
   * Get string version of localhost's local ip address
   * @return ip
   * @throws UnknownHostException
   */
  protected String getLocalhostAddress() throws UnknownHostException {
    return InetAddress.getLocalHost().getHostAddress();
  }

  /**
   * Process an NP Packet.
   *
   * @param packet        - the AddressableNPPacket to process
   * @param processingFromFile - are we processing this packet from a file
   */
  public synchronized void processNPPacket(AddressableNPPacket packet, boolean processingFromFile) {
    try {
      packet.getPacket().validate();
    } catch (NPException ex) {
      // invalid packets will not be parsed
      Log.warning(this, 92, "Invalid packet", ex);
      return;
    }

    try {
      // A packet is streamed once, when it first arrives. Replays from a file skip streaming
      // because the packet was already streamed when it was buffered, either in
      // handleStoreNotReady or in the last branch below. A live packet for a source whose file is
      // unfinished is appended to that file rather than stored, so it reaches the store after the
      // packets buffered before it.
      if (validStore() == false || NPStore.instance().isReady() == false) {
        // Buffer the packet in a file if the Store is not ready.
        handleStoreNotReady(packet);
      } else if (processingFromFile || getFileStorageOfPacketsMap()==null || isUsingFileStorageOfPackets(packet.getIpAddress())==false) {
        // Packets read from a file, or arriving while no file is in use for
        // their source, go straight to the store.
        if( !processingFromFile ) {
          streamNPPacket(packet.getPacket());
        }
        processPacketToStore(packet.getIpAddress(), packet.getPacket());
      } else {
        // The file for this source is still in use, so buffer the packets.
        // first send the packet to the streamer if we are not processing history
        if( !processingFromFile ) {
          streamNPPacket(packet.getPacket());
        }
        // put the packet in the file and then process it later
        putPacketInTempFile(packet);
        processFileStorage();
      }
      updateReceivedDataSinceLastHeartbeat(packet, processingFromFile);
    } catch (ReindexingStoreException ex)  {
      if (Log.isDebug()) {
        Log.debug(this,62,"Store is reindexing, putting in temporary file!");
      }
      // A reindexing store is handled like one that is not ready: the packet is streamed and
      // buffered for later.
      handleStoreNotReady(packet);
    } catch (ClosedStoreException ex) {
      // notify the user that even thought we are processing give packets,
      // they will never make it into the store.
      // this is a serious problem!
      streamNPPacket(packet.getPacket());
      Log.error(this,53,"Could not process objects because Store is Closed!");
    } catch (NPException e) {
      // NPException is passed to the caller ahead of the generic catch below. processDataBlock
      // then treats it like a framing error and scans for the next packet. Packets that fail
      // validation above return instead of throwing.
      throw e;
    } catch (Exception ex) {
      // not stored but just send this one on
      streamNPPacket(packet.getPacket());
      Log.error(this,5,"Could not process object.",ex);
    }
  }

  /**
   * Some expected Exception is preventing us from putting the packet
   * in the store.  Possible causes,
   *    -ClosedStoreException
   *    -ReindexingException
   * @param packet
   */
  private void handleStoreNotReady(AddressableNPPacket packet) {
    // the store is reindexing or close.  The packets should be kept and
    // put into the store later

    // pause the reTx put thread if it was running
    pauseReTxRequestHandler();
    // The packet is streamed either way. It is buffered only if a file for its source exists or
    // can be created; otherwise it does not reach the store.
    streamNPPacket(packet.getPacket());
    createFileStorageOfPackets(packet.getIpAddress());
    if(isCannotCreateFileStorage() == false) {
      putPacketInTempFile(packet);
    }
  }

  /**
   * Live packets from this host's own address do not count as received data, so locally generated
   * SOH packets alone cannot keep the heartbeat healthy. Replayed packets always count.
   */
  protected void updateReceivedDataSinceLastHeartbeat(AddressableNPPacket packet, boolean processingFromFile)  {
    if( processingFromFile ) {
      setReceivedSinceLastHeartbeat(true);
    } else if ( isPacketInternal(packet) == false ) {
      setReceivedSinceLastHeartbeat(true);
    }
  }

  protected boolean isPacketInternal(AddressableNPPacket packet) {
    // If this host's address cannot be resolved, the packet counts as external.
    try {
      if( packet.getIpAddress().equals(getLocalhostAddress()) ) {
          return true;
        }
    } catch (UnknownHostException e)  {
      // do nothing as we are treating all exceptions as non-internal packets
    }
    return false;
  }

  private void processFileStorage() {
    // The flag keeps a single reader thread. It is set before the thread starts and cleared in
    // that thread's finally block.
    if(isProcessingFileStorage()) {
      return;
    }
    setProcessingFileStorage(true);
    if (Log.isDebug()) {
      Log.debug(this, 57, "Starting to process file storage");
    }
    ProcessPacketsInAFile processPacketsInAFile = new ProcessPacketsInAFile();
    processPacketsInAFile.start();
  }

  /**
   * Put packet in the temporary file to be processed later.
   *
   * @param packet
   */
  private void putPacketInTempFile(AddressableNPPacket packet) {
    getFileStorageOfPackets(packet.getIpAddress()).putPacket(packet.getPacket());
  }

  private void processPacketToStore(String ipAddress, NPPacket packet)
    throws IOException {
    updateBandAcquisitionMap(ipAddress, packet);

    NPStore.instance().put(packet);

    incrementCounters(packet);
  }

  /**
   * Used for statistics about size of data processed
   */
  private void incrementCounters(NPPacket packet) {
    if (packet.isTimeSeries() == true) {
      incrementDataPacketsProcessed();
    }
    else if (packet.isSOH() == true) {
      incrementSohPacketsProcessed();
    }
  }

  /**
   * Returns true only when a metadata packet was processed. The block is entered when the counter
   * is still -1, has reached META_FREQUENCY, or the active band count differs from the last
   * metadata packet. A new packet is built only when the band count changed or none exists.
   * Otherwise the last one is processed again, so it goes out again every 1000 SOH packets.
   */
  public boolean createAndProcessSohMetadataPacket() {
    SohControllerMetaNPPacket metaPacket
      = getLastMetadataPacket();
    boolean makeNewMetaPacket
      = metaPacket == null
        || metaPacket.getNumBands() != getBandAcquistionMap()
                                      .getNumActiveBands();

    // In theory, you should only have to generate a new metadata packet
    // if the number of bands have changed.
    if (m_sohPacketsMadeSinceLastMeta < 0
      || m_sohPacketsMadeSinceLastMeta >= META_FREQUENCY
      || makeNewMetaPacket) {

      // Only make a new metadata packet if the number of bands have changed
      // or there was no metadata in the database.
      if (makeNewMetaPacket) {
        metaPacket = generateSohMetadataPacket();
      }
      // If we made a new metadata packet then process it and
      // save the updated SOH metadata packet.
      if (metaPacket != null) {
        // Reset the number of soh packets since meta
        m_sohPacketsMadeSinceLastMeta = 0;
        setLastMetadataPacket(metaPacket);
        if (Log.isDebug()) {
          Log.debug(this, 87
                    , new StringBuffer()
                        .append("Processing SohControllerMetaPacket SeqNo #")
                        .append(metaPacket.getSeqNo())
                        .append("(")
                        .append(metaPacket.getSize())
                        .append("bytes)").toString());
        }
        processNPPacket(metaPacket, false);
        return true;
      }
    }
    return false;
  }

  /**
   * Set the last SOH metadata packet.
   *
   * @param packet - new metadata packet
   */
  private void setLastMetadataPacket(SohControllerMetaNPPacket packet) {
    m_lastMetaPacket = packet;
  }

  /**
   * Get the last packet that contains the TriplesBundle with the SOH
   * metadata. If the metadata is not known then get it from the Store.
   *
   * @return the last SOH metadata packet or null if no metadata packet
   *         exists
   */
  protected SohControllerMetaNPPacket getLastMetadataPacket() {
    // Once found, the packet is cached. While none exists, the store is queried again on every
    // call.
    if (m_lastMetaPacket == null) {
      try {
        BandId controllerSohMetaBandId
          = new BandId(getDataSource(),
                       PredefinedTokens.BAND_SOH_CONTROLLER_META);
        NPPacket lastMetaPacket = NPStore.instance().getMostRecentPacket(controllerSohMetaBandId);
        if (lastMetaPacket != null) {
          setLastMetadataPacket(new SohControllerMetaNPPacket(lastMetaPacket));
        }
      } catch (NoStoreException ex) {
        Log.warning(this, 93, "Could not get last metadata packet because no Store available");
      } catch (Exception ex) {
        Log.warning(this, 86, "Could not get last metadata packet", ex);
      }
    }
    return m_lastMetaPacket;
  }

  public SohControllerMetaNPPacket generateSohMetadataPacket() {
    // With no bands, no packet is built and null is returned. Callers skip processing in that
    // case.
    if (getBandAcquistionMap().size() == 0) {
      if (Log.isWarning()) {
        Log.warning(this, 72, "Trying to generate a Controller SOH Metadata packet with no bands");
      }
      return null;
    }

    // Nanoseconds from wall-clock milliseconds, so only millisecond resolution is carried.
    // Example: 1500 ms becomes 1,500,000,000 ns.
    long timeInNanosecs = System.currentTimeMillis() * NANOSECONDS_PER_MILLISECOND;
    // The sequence number is used up even if building the packet below fails.
    int seqNo = getNextSohMetadataSequenceNumber();
    updateOldestSequenceNumber(new BandId(getDataSource(),
                                          PredefinedTokens.BAND_SOH_CONTROLLER_META),
                               seqNo,
                               timeInNanosecs);

    SohControllerMetaNPPacket packet = null;
    try {
      packet = new SohControllerMetaNPPacket(seqNo,
                                             -1,
                                             timeInNanosecs,
                                             new EarthLocation(),
                                             getDataSource(),
                                             getBandAcquistionMap());
    } catch (Exception ex) {
      Log.warning(this, 73, "Failed to create SohControllerMetaNPPacket.",ex );
    }

    return packet;
  }

  public SohControllerNPPacket generateSohPacket() {
    if (getBandAcquistionMap().size() == 0) {
      if (Log.isWarning()) {
        Log.warning(this, 30, "Trying to generate a Controller SOH packet with no bands");
      }
      return null;
    }

    // Make sure a SohControllerMetaNPPacket exists for the bands in the bandAcquisitionMap before saving this SOH.
    createAndProcessSohMetadataPacket();

    long timeInNanosecs = System.currentTimeMillis() * NANOSECONDS_PER_MILLISECOND;

    // The metadata sequence number is read after the metadata step above. It therefore already
    // includes any metadata packet just generated for the current band set.
    SohControllerNPPacket packet
      = new SohControllerNPPacket(getNextSohSequenceNumber(),
                                  getSohMetadataSequenceNumber(),
                                  timeInNanosecs,
                                  new EarthLocation(),
                                  getDataSource(),
                                  getBandAcquistionMap());

    return packet;
  }

  /**
   * Is the Acquisition Manager ready to process packets or flush data to the Datastore
   *
   * @return whether the AcquisitionManager is ready or not
   */
  public boolean isReady() {
    if( validStore() == false
        || NPStore.instance().isReady() == false
        || isProcessingFileStorage() == true)  {
      return false;
    }
    return true;
  }

  protected boolean isTimingGood() {
    StatusManager statusManager
      = StatusManager.instance( MissionControl.instance().getArmUri() );
    SohDataValue sohARM = statusManager.getTimingStatus();

    if ( sohARM == null ) {
      if ( Log.isError() ) {
        Log.error( this, 88, "SohDataValue cant be null" );
      }
      return false;
    }

    Object timingValue = sohARM.getValue();
    boolean goodTiming = false;

    // The timing value counts as good as either the OK token or its string form. A null status or
    // any other value counts as bad timing.
    if ( timingValue instanceof Token ) {
      if ( timingValue.equals( PredefinedTokens.NMX_SOH_TIMING_STATUS_TIME_OK ) ) {
        goodTiming = true;
      }
    }
    else if ( (timingValue instanceof String ) ) {
      if (timingValue.equals( PredefinedTokens.NMX_SOH_TIMING_STATUS_TIME_OK.toString())) {
      goodTiming = true;
      }
    }

    return goodTiming;
  }

  /**
   * Monitor for time status changes, stop or start data streaming correspondingly.
   *
   * @return the Timer to be used so its life can be managed with it
   */
  public Timer monitorTimingStatus() {
    return startTimeMonitor(SIXTY_SECOND * MILLISECONDS_PER_SECOND);
  }

  protected Timer startTimeMonitor( long period ) {
    // A daemon timer, so it does not keep the JVM running. The first check runs at once, then
    // every period milliseconds.
    Timer newTimer = new Timer( true );

    newTimer.schedule(new TimerTask() {
      public void run() {
        // Timing is read before taking the streaming lock, and the decision is applied under it.
        // This keeps it in step with streamNPPacket and destination updates.
        boolean timingStatus = AcquisitionManager.instance().isTimingGood();
        // Have to synch on streaming mutex between this thread and periodic to prevent race conditions
        synchronized (m_streamingMutex) {
          // Acts only when TDMA was enabled at open. Bad timing stops streaming; good timing
          // restarts it only if it is stopped.
          if (tdmaEnabledOnStartup &&  timingStatus == false ) {
            AcquisitionManager.instance().stopDataStreaming();
          } else if ( tdmaEnabledOnStartup && timingStatus == true ) {
            try {
              if (AcquisitionManager.instance().isDataStreamingStopped()) {
                AcquisitionManager.instance().startDataStreaming();
              }
            } catch (IOException e) {
              if (Log.isError()) {
                Log.error(this, 87, "Restarting Data Streaming IO error", e);
              }
            }
          }
        }
      }
    }, 0, period);
    return newTimer;
  }


  // -- Data Streaming -----------------------------------------
  private boolean isUdpPacketSenderStarted()
    throws IOException {

    // Get the UDP Packet Sender.  If none then init data streaming.
    UdpPacketSender udpPacketSender = getUdpPacketSender();

    return udpPacketSender != null && udpPacketSender.isRunningOk();
  }

  private boolean isRetRequestHandlerOK() {
    ReTxRequestHandler reTxRequestHandler = getReTxRequestHandler();
    // True when a handler exists but its thread is not alive, meaning there is one to start.
    return (reTxRequestHandler!=null && !reTxRequestHandler.isAlive());
  }

  // Stream packet to destination over network
  protected void streamNPPacket(NPPacket packet) {
    synchronized (m_streamingMutex) {
      // isUdpPacketSenderStarted can start streaming itself, because a null sender makes
      // getUdpPacketSender call startDataStreaming. If that creates no sender (bad timing under
      // TDMA over serial port 1), the packet is not streamed.
      try {
        // Send the packet to the UDP Packet Sender and start the ReTx handler if needed.
        if( shouldStreamPacket(packet) && isUdpPacketSenderStarted() )  {
          getUdpPacketSender().put(packet);
          // The retransmit handler is started only once subsystems are up, a handler exists but is
          // not alive, and the manager is ready (store ready and no file replay running).
          if(MissionControl.instance().isSubSystemsStarted()
            && isRetRequestHandlerOK()
            && isReady())  {
            startReTxRequestHandler();
          }
        }
      } catch (IOException ex) {
        Log.warning(this, 89, "Could not stream packet", ex);
      }
    }
  }

  private boolean shouldStreamPacket(NPPacket packet)  {
    // With NP streaming on, time series and ARM SOH follow their own settings, controller SOH is
    // always sent, and any other band is not sent.
    if ( StreamingDataResourceOwner.instance().isStreamingNPPackets() ) {
      BandId band = packet.getBandId();
      if ( band.isTimeSeries() ) {
        return StreamingDataResourceOwner.instance().isStreamingTimeSeries();
      } else if ( isSohArm(band.getBandName()) ) {
        return StreamingDataResourceOwner.instance().isStreamingSoh();
      } else if ( isSohController(band.getBandName()) ) {
        return true;
      }
    }
    return false;
  }

  private boolean isSohArm(Token bandName) {
    return bandName.equals(PredefinedTokens.BAND_SOH_ARM)
      || bandName.equals(PredefinedTokens.BAND_SOH_ARM_META);
  }

  private boolean isSohController(Token bandName) {
    return bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER)
      || bandName.equals(PredefinedTokens.BAND_SOH_CONTROLLER_META);
  }

  /**
   * Process a parsed chunk of binary NP data.
   *
   * @param dataBuffer the buffer containing 1 or more NP packets.  The
   * buffer can be filled to only upto its 'length'.
   * @param periodProcessing - If true then periodic processing can occur if enough data has been read
   * @param processingFromFile - are we processing this packet from a file
   *
   * @return the number of objects processed from the input stream
   */
  public int processDataBlock(AddressableDataBuffer dataBuffer, boolean periodProcessing, boolean processingFromFile) {

    if (isClosed()) {
      if (Log.isWarning()) {
        Log.warning(this,43,"AcquisitionManager is closed.  Cannot process data block.");
      }
      return 0;
    }
    // define local counters for accumulating total time and number of
    // objects processed in this buffer
    int numObjects = 0;
    int totalObjectTime = 0;
    int totalStorePutTime = 0;
    int totalObjectCreationTime = 0;

    try {
      int nextObjectOffset = 0;
      byte[] buffer = dataBuffer.getDataBuffer().getBuffer();

      do {
        long overallStart = System.currentTimeMillis();
        int packetSize = 0;

        try { // Keep going if an NP version is funny.
          int version = BigEndian.readShort(buffer, nextObjectOffset);
          // Every packet must start with the 2-byte NP version 20048. Anything else is taken as
          // lost framing and handled by the forward scan in the catch below.
          if (version != 20048) {
            throw new NPException("Bad packet version: " + version);
          }
          // A size of 0 would leave the offset unchanged, so the loop would never end. A size
          // running past the filled length would read bytes beyond 'length' in the backing array.
          // Both are rejected below.
          packetSize = readObjectSize(buffer, nextObjectOffset);

          // Validate the packet size.
          // Go not go past the end of the buffer.
          // Don't encode something <= 0
          if (packetSize <= 0
            || (nextObjectOffset + packetSize)
                > dataBuffer.getDataBuffer().getLength()) {
            throw new NPException("Bad packet size: "+packetSize);
          }

          // Process the object from the input stream
          long start = System.currentTimeMillis();

          AddressableNPPacket obj
            = createAddressableNPPacket(
                                      buffer,
                                      nextObjectOffset,
                                      packetSize,
                                      dataBuffer.getIpAddress());
          long end = System.currentTimeMillis();
          totalObjectCreationTime += (end - start);

          start = System.currentTimeMillis();
          processNPPacket(obj, processingFromFile);
          end = System.currentTimeMillis();

          totalStorePutTime += (end - start);
          numObjects++;
        } catch (NPException ex) {
          dumpBadPacket(buffer);
          
          // Keep looking for the next NP packet if an error occured
          // trying to parse the next NP packet.
          nextObjectOffset = handleNotAnNPPacket(dataBuffer, nextObjectOffset, ex);
          // A size of 0 keeps the offset found by the scan when it is added below. After a good
          // packet, the offset advances by the declared size.
          packetSize = 0;

          if (Log.isDebug()) {
            Log.debug(this
                      , 444
                      , new StringBuffer()
                          .append("Found next NP packet at offset: ")
                          .append(nextObjectOffset)
                          .toString());
          }
        }

        long overallEnd = System.currentTimeMillis();
        totalObjectTime += (overallEnd - overallStart);

        // Get ready to process the next object in the buffer
        nextObjectOffset += packetSize;

        // make update of the process of the buffer
        setBlockPercentDone(
          100 * nextObjectOffset / dataBuffer.getDataBuffer().getLength());

      }  while (nextObjectOffset < dataBuffer.getDataBuffer().getLength());

      // Write stats about this whole block of objects
      logProcessingInfo(dataBuffer.getDataBuffer().getLength(),
                        numObjects,
                        totalObjectTime,
                        totalStorePutTime,
                        totalObjectCreationTime);

      // Make sure we aren't processing a file
      if( isProcessingFileStorage() == false || processingFromFile ) {
        // Live blocks skip periodic processing while packets are being replayed from file storage.
        // Replayed blocks still drive it, so flushes and SOH packets continue during a replay.
        performPeriodicProcessing(dataBuffer.getDataBuffer().getLength(), periodProcessing);
      }

    } catch (Exception ex) {
      if (Log.isError()) {
        Log.error(this,7,"Error processing data: ", ex); // report any errors
      }
    }

    return numObjects;
  }

  private void dumpBadPacket(byte[] buffer) throws FileNotFoundException, IOException {
    if( Log.isDebug() ) {
      String fileSeparator = System.getProperty("file.separator");
      File file = new File(getDirectoryOfFileStorage() + fileSeparator + ".npDataBuffer");
      if (file.exists()) {
        // Only one dump file is kept. Each bad buffer overwrites the previous dump, and the whole
        // buffer is written, not just the bad packet.
        Log.debug(this,65,"Deleting exisiting temp file");
        file.delete();
      }
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(buffer);
      fos.close();
    }
  }

  /**
   * Looks for gaps in the time series data.  simply won't add gaps if the store isn't ready.
   **/
  public void checkForGaps() {
    // This locks the same gap queue object the gap thread holds for its whole run, so a caller on
    // another thread waits until that run ends. The gap thread itself re-enters this lock.
    synchronized (getGapQueue()) {
      try  {
        if( Log.isDebug() ){
          Log.debug(this,34,"Starting to check for gaps");
        }
        long oldestTime = getOldestPacketTime();
        resetGapQueue(oldestTime);
      } catch (ClosedStoreException ex) {
        if( Log.isDebug() ) {
          Log.debug(this, 70, "Store closed, stopped checking for gaps.");
        }
      } catch (Exception ex) {
        if( Log.isError() ) {
          Log.error(this, 29, "Problem calculating gaps, no gaps being requested.", ex);
        }
      }
    }
  }

  void resetGapQueue(long oldestTime) {
    // The queue is rebuilt from scratch on each check. Gaps filled since the last check drop out,
    // and only the store's current gaps remain.
    getGapQueue().clearQueue();
    int gapsFound = 0;
    Iterator i = getBandAcquistionMap().getActiveBandsIterator();
    while( i.hasNext() )  {
      // get the list of packet gaps for a band stream in the database
      // description.
      BandId bandId = (BandId) i.next();
      List gaps = NPStore.instance().getPacketGaps(bandId, oldestTime);
      gapsFound += addGapsToGapQueue(bandId, gaps);
    }
    if( Log.isVerbose() ) {
      Log.verbose(this, 35, "Found " + gapsFound + " gaps.");
    }
  }

  private int addGapsToGapQueue(BandId bandId, List gaps) {
    int numberOfGaps = 0;
    Iterator i = gaps.iterator();
    while( i.hasNext() ) {
      GapRange range = (GapRange) i.next();
      GapRequest gapRequest = new GapRequest(bandId, range);
      TimeAndSequenceRange packetRange = gapRequest.getRange();
      // A range whose first and last sequence numbers are both -1 has no sequence numbers to
      // request. It is left out of both the queue and the count.
      if(packetRange.getFirstSeqNo()==-1 && packetRange.getLastSeqNo()==-1) {
        // ignore time tears
        if(Log.isDebug()) {
          Log.debug(this,49,"Gap is timeTear: "+gapRequest);
        }
        continue;
      }
      numberOfGaps++;
      getGapQueue().addGap(gapRequest);
      if( Log.isDebug() ) {
        Log.debug(this, 36, "Found gap: " + gapRequest);
      }
    }
    return numberOfGaps;
  }

  private int handleNotAnNPPacket(
                                  AddressableDataBuffer buffer
                                  , int nextObjectOffset
                                  , NPException ex) {
    // If there was an error then complain
    // and look for the next NPPacket version in the buffer
    if (Log.isError()) {
      Log.error(this
                , 8
                , new StringBuffer()
                    .append("Packet not NP at offset ")
                    .append(nextObjectOffset)
                    .append(" from ")
                    .append(buffer.getIpAddress())
                    .append(".  Attempting to find next packet...")
                    .toString(),
                ex);
    }

    // Seek to the next NPPacket version in the buffer
    int nextValidOffset
      = seekToNextNP(buffer.getDataBuffer(),
                     nextObjectOffset + 1,
                     20048);

    // If we found a new NP Version Number then update
    // where we should go next. Otherwise set exit the loop
    if (nextValidOffset >= 0) {
      // The scan started one byte past the failed offset, so a hit is always a new position.
      nextObjectOffset = nextValidOffset;
    }
    else {
      // Skip along to then end of the buffer
      // and exit the loop
      nextObjectOffset = buffer.getDataBuffer().getLength();
      if (Log.isVerbose()) {
        Log.verbose(this,9,"No new occurence of NP Version found in data block.");
      }
    }

    return nextObjectOffset;
  }
  /**
   * Write statistics for the processing of a data block.
   *
   * @param contentLength  - the length of the content
   * @param numObjects    - the number of objects in the data block.  If
   *  the number of objects is zero then only the summary is written.
   * @param totalObjectTime         - the total time spent in processing the objects.
   * @param totalStorePutTime    - the total time spent in the object storage.
   * @param totalObjectCreationTime - the total time spent creating the objects.
   */
  private void logProcessingInfo(int contentLength,
                                 int numObjects,
                                 int totalObjectTime,
                                 int totalStorePutTime,
                                 int totalObjectCreationTime) {

    if (Log.isVerbose()) {
      Log.verbose(this,10,"Processed " + numObjects + " objects from data block ("+ contentLength +" bytes)");
      if (numObjects > 0) {
        // Averages use integer division. Example: 250 ms over 100 objects logs 2 ms.
        Log.verbose(this
                    , 11
                    , new StringBuffer()
                        .append("Total Objects: ").append(numObjects)
                        .append(" in ").append(totalObjectTime).append("ms")
                        .append("\tAvg Total Time: ").append((totalObjectTime / numObjects)).append("ms")
                        .append("\tAvg Create Time: ").append((totalObjectCreationTime / numObjects)).append("ms")
                        .append("\tAvg Put Time: ").append((totalStorePutTime / numObjects)).append("ms")
                        .toString());
      }
    }
  }

  /**
   * Perform periodic processing if it is time
   *
   * @param dataReadSize - amount of data read in the most recently read
   * piece
   */
  private void performPeriodicProcessing(int dataReadSize, boolean periodProcessing) {
    incrementDataReadSinceLastFlush(dataReadSize);

    //flush from the cache at least each FLUSH_DATA_AMOUNT bytes
    if (periodProcessing && getDataReadSinceLastFlush() > FLUSH_DATA_AMOUNT) {
      // The threshold is strict: exactly 51200 bytes since the last flush does not trigger it. A
      // full 52224-byte read from file storage exceeds it alone, so each full replayed block
      // triggers this. flushStore resets the count to 0.
      periodicProcessing();
    }
  }
  /**
   * Method to be called periodically to flush data and save timing. This is
   * called when enough data has been read.
   */
  public void periodicProcessing() {

    // Nothing is generated, flushed or requested unless the store is ready.
    if (validStore() == false || NPStore.instance().isReady() == false) {
      return;
    }
    //create and process an SOH data soh
    if( Log.isDebug() ) {
      Log.debug(this, 32, "Starting periodic processing");
    }

    long start = System.currentTimeMillis();
    NPPacket sohPacket = generateSohPacket();
    if( sohPacket!=null ) {
      // Counts SOH packets toward META_FREQUENCY. createAndProcessSohMetadataPacket resets the
      // count to 0 whenever it processes a metadata packet.
      m_sohPacketsMadeSinceLastMeta++;
      processNPPacket(sohPacket, false);
    }
    try {
      flushStore();
      setFlushSucceeded(true);
    } catch (Exception ex) {
      Log.error(this,92, "Flush failed", ex);
      setFlushSucceeded(false);
    }
    // we will not dipatch a processGapRequests if fileStorageOfPackets are running
    if (isProcessingFileStorage()==false) {
      processGapRequests();
    }
    long end = System.currentTimeMillis();
    int totalTime = (int) (end - start);
    if (Log.isVerbose()) {
      Log.verbose(this, 44, new StringBuffer().append("Processed packets timeSeries: ")
        .append(getDataPacketsProcessed())
        .append(" soh: ")
        .append(getSohPacketsProcessed()).toString());
    }
    if (Log.isDebug()) {
      Log.debug(this, 33, "Done periodic processing. Total time:" + totalTime + "ms.");
    }
  }

  /** flush the store and then reset the count of data read since flush to 0 */
  void flushStore() throws IOException {
    // A flush also counts as received data for the heartbeat.
    setReceivedSinceLastHeartbeat(true);
    NPStore.instance().flush();
    setDataReadSinceLastFlush(0);
  }

  /**
   * Read Object size from the buffer.  The size follows the 2 byte version.
   *
   * @param buffer  - the buffer containing the next object
   * @param offset  - the offset of the next object in the buffer
   *
   * @return The size of the next object in the data block
   * @throws NPException if the buffer is too short
   */
  private int readObjectSize(byte[] buffer, int offset) throws IOException {

    // Skip past the version
    offset += 2;

    // Check to see if we can read this object
    // out of the buffer
    if (buffer.length < offset + 2) {
      throw new NPException(
        new StringBuffer()
        .append("Cannot read object size from a buffer of length ")
        .append(buffer.length)
        .append(" @ ")
        .append(offset)
        .toString());
    }

    // read in the total packet size
    int packetSize = BigEndian.readUShort(buffer, offset);
    // The size follows the 2-byte version and is read unsigned, so it ranges from 0 to 65535.
    return packetSize;
  }

  /**<p>Retrieves data from a remote host for the requested band.</p>
   * <p>If periodProcessing is true and we processed enough data
   * then we will do a periodic flush to the store.</p>
   *
   * @param dataRequest The request describing the band and data to retrieve
   * @param periodProcessing - do a flush as needed?
   *
   * @return null if no remote server is found for the specified band
   * @throws java.io.IOException if the host cannot be reached
   * @throws LocalServerException if the server is the localhost
   */
  public DataResponse getData(DataRequest dataRequest, boolean periodProcessing  ) throws IOException, LocalServerException {
    BandId bandId = dataRequest.getBandId();
    String bandServer = getBandServer(bandId);

    if (bandServer == null) {
      if (Log.isError()) {
        Log.error(this, 16,
                  new StringBuffer()
                      .append("Can't find server for bandId: ")
                      .append( dataRequest.getBandId().toString() )
                      .toString());
      }
      return null;
    } else if (bandServer.equals(getLocalhostAddress())) {
      Log.warning(this,74,"Ignoring request for localhost: "+dataRequest.toString());
      throw new LocalServerException();
    }

    // Retrieve data from the server.
    URL url =  dataRequest.getDataRequestURL( bandServer );
    HttpClient client;

    try {
      if (Log.isVerbose()) {
        Log.verbose(this, 14, new StringBuffer().append("Data request: ").append(url.toString()).toString());
      }

      client = getHttpClient(url);

      DataResponse response = new DataResponse(url, client.getResponseCode(), client.getContentLength());

      if (Log.isVerbose()) {
        Log.verbose(this,15,new StringBuffer().append("Data response: ")
                                              .append(response.getResponseCode())
                                              .append(" length: ")
                                              .append(response.getContentLength())
                                              .toString());
      }

      // now process the received data.

      if( response.isOk() ) {
      // Only an OK response is parsed, and its packets are tagged with the URL's host as their
      // source. Any other response is returned with no packets processed.
      response.setNumPackets(processDataBlock(new AddressableDataBuffer(url.getHost(),
                                                                        client.getDataBufferReceived())
                                              , periodProcessing
                                              , false));

      }

      return response;
    } catch (ConnectException ex) {
      if (Log.isError()) {
        Log.error(this,16,"Could not connect to " + url.toString());
      }
    } catch (UnknownHostException ex) {
      if (Log.isError()) {
        Log.error(this,17,"Unknown host: " + url.toString());
      }
    }
    return null;
  }

  /**
   * Get the address to use for requesting the specified band of data.
   *
   * @param bandId The unique definition of the band to retrieve data for.
   *
   * @return the address to send your GET request to or null for an unknown band
   */
  public String getBandServer(BandId bandId) {
    return getBandAcquistionMap().getBandServer(bandId);
  }

  private AddressableNPPacket createAddressableNPPacket(byte[] buffer,
      int offset,
      int size,
      String ipAddress) throws NPException {
    NPPacket packet = new NPPacket(buffer, offset, size);
    AddressableNPPacket addressablePacket = new AddressableNPPacket(ipAddress, packet);
    // A mismatch between the parsed size and the declared size is only logged. The loop still
    // advances by the declared size.
    if (packet.getSize() != size && Log.isWarning()) {
      Log.warning(this,18,"NPPacket is " + packet.getSize() + " bytes.  Expected " + size +" bytes.");
    }
    return addressablePacket;
  }

  /**
   * <b>Description:<b><br>
   * <p>Scan through a buffer containing NP packets to find the next
   * occurence of an NP Version field. The scanning is on byte boundaries
   * as we don't know exactly where in the packet things start and end.</p>
   * <p>The version number is 20048 (0x4E50)</p>
   *
   * @param buffer  - the buffer to scan
   * @param offset  - the offset in the buffer to start scanning from (we don't
   *   know where in the packet we are so scan from the specified position
   *   looking for an NP Version flag.
   * @param goal          - value to look for
   * @return the offset of the next NP Version field or -1 if none found
   */
  private int seekToNextNP(DataBuffer buffer, int offset, int goal) {

    // Look through the byte buffer looking for a symbol
    int length = buffer.getLength() - 1;
    byte[] aryBuffer = buffer.getBuffer();
    // The loop stops one byte early because each check reads two bytes, at i and i + 1. A version
    // starting on the very last byte is not matched.
    for (int i=offset;i<length;i++) {
      int version = BigEndian.readShort(aryBuffer,i);
      if (version == goal) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Get the band acquisition Queue.
   *
   * @return the queue or an empty queue.
   */
  public GapRequestQueue getGapQueue() {
    if (gapQueue == null) {
      gapQueue = new GapRequestQueue();
    }
    return gapQueue;
  }

  /**
   * Gets the bandAcquistionMap. If the map is null then it loads the map from
   * the last meta packet found in the Store. If there is no map in the store
   * then a map with zero elements is returned.
   *
   * @return the band acquisition map
   */
  public BandAcquisitionMap getBandAcquistionMap()  {
    if (m_bandAcquistionMap == null) {
      initBandAcquisitionMap();
    }
    return m_bandAcquistionMap;
  }

  private void clearBandAcquistionMap() {
    m_bandAcquistionMap = null;
  }

  /**
   * Load the band acquisition information from the local store.
   */
  private synchronized void initBandAcquisitionMap() {
    // Checked again under the lock, since another thread may have loaded the map while this one
    // waited.
    if (m_bandAcquistionMap != null) {
      return;
    }

    BandAcquisitionMap bandMap = new BandAcquisitionMap();

    try {
      long startTime = System.currentTimeMillis();

      NPPacket lastMetaPacket = getLastMetadataPacket();
      if (lastMetaPacket == null) {
        return;
      }
      // Seeds the metadata sequence counter from the stored packet, so the next generated metadata
      // packet continues from it.
      setSohMetadataSequenceNumber(lastMetaPacket.getSeqNo());

      TriplesBundle metadata = getMetadataFromPacket(lastMetaPacket);
      Collection packetStreams = getPacketStreamsFromMetadata(metadata);

      // Metadata without packet streams leaves an empty map.
      if (packetStreams == null || packetStreams.size() < 1) {
        return;
      }

      // Get the last Controller SOH packet and set the initial values for the
      // oldest sequence number and time of oldest sequence number.
      BandId controllerSohBandId
        = new BandId(getDataSource(), PredefinedTokens.BAND_SOH_CONTROLLER);
      NPPacket lastPacket = NPStore.instance().getMostRecentPacket(controllerSohBandId);
      long midTime = System.currentTimeMillis();

      MetaManager metaManager = NPStore.instance().getMetaManager();
      metaManager.attachMetadata(lastPacket);
      if (lastPacket != null) {
        setSohSequenceNumber(lastPacket.getSeqNo());
        TriplesBundle triples = lastPacket.getTriples();

        Iterator streams = packetStreams.iterator();
        while (streams.hasNext()) {

          // for each packet stream, get the resource that holds the
          // oldest sequence number and time of oldest SeqNum
          Token stream = (Token) streams.next();
          Object oldestSeqNumResource = getOldestSequenceNumberResource(metadata, stream);

          // get the oldest sequence and time of oldest sequence
          // number from the last SOH Controller packet
          SohDataMap packetStreamDetails = new SohDataMap(metaManager,
              oldestSeqNumResource,
              triples);
          Long seqNum = (Long) packetStreamDetails.getValueOfType(PredefinedTokens.NMX_TYPE_SEQNUM);
          Long time = (Long) packetStreamDetails.getValueOfType(PredefinedTokens.NMX_TYPE_TIME);

          BandId bandId = getBandIdForPacketStream(lastMetaPacket, stream);
          String streamString = stream.getString();
          // The band index is taken from the packet-stream token's text through IndexedToken.
          bandMap.addBand(bandId, seqNum, time, new IndexedToken(streamString).getIndex());

          if (Log.isDebug()) {
            Log.debug(this, 999, new StringBuffer().append(stream).append(": ").append(bandId.toString()).toString());
          }
        }
      }

      if (Log.isDebug()) {
        long endTime = System.currentTimeMillis();
        Log.debug(this, 999, new StringBuffer().append("initBandAcquisitionMap in ")
          .append(endTime - startTime)
          .append("ms (")
          .append(endTime - midTime)
          .append(")").toString());
      }

    } catch (StoreException ex) {
      // if there is no store yet then don't worry about reporting the exception
      // just return, later we might try getting stuff from the Store again
      return;
    } catch (Exception ex) {
      if (Log.isWarning()) {
        Log.warning(this, 49, "Problem initializing Band Acquisition Map.", ex);
      }
    } finally {
      // The map is assigned in finally, so the field is non-null after this method even when
      // loading failed or returned early. An empty or partial map then stays in place until
      // clearBandAcquistionMap.
      m_bandAcquistionMap = bandMap;
    }
  }

  /**
   * Gets the BandId named in the metadata for a packet stream.
   * @param metaPacket
   * @param packetStream
   * @return the BandId or null if the packet stream has no name
   */
  private BandId getBandIdForPacketStream(NPPacket metaPacket, Token packetStream) {
    TriplesBundle metadata = getMetadataFromPacket(metaPacket);
    // The first part typed as a name gives the BandId. Null is returned when no part is.
    TriplesBundle triples = metadata.getWithSubjectPredicate(packetStream, PredefinedTokens.DC_HAS_PART);
    for (Iterator it = triples.iterator(); it.hasNext();) {
      Triple triple = (Triple) it.next();
      Object possibleName = triple.getObject();

      TriplesBundle typeNames = metadata.getWithSubjectPredicateObject(possibleName, PredefinedTokens.RDF_TYPE, PredefinedTokens.NMX_TYPE_NAME);
      if (typeNames != null && typeNames.size() > 0) {
        TriplesBundle nameTriple = metadata.getWithSubjectPredicate(possibleName, PredefinedTokens.RDF_VALUE);
        String name = ((Triple) nameTriple.iterator().next()).getObject();
        return new BandId(name);
      }
    }
    return null;
  }

  /**
   * Gets the packet stream resources described in the metadata.
   * @param metadata
   * @return the packet stream tokens
   */
  Collection getPacketStreamsFromMetadata(TriplesBundle metadata) {
    // get all the packet streams
    TriplesBundle packetStreamTriples
      = metadata.getWithPredicateObject(PredefinedTokens.RDF_TYPE,
        PredefinedTokens.NMX_TYPE_PACKETSTREAM);

    Collection packetStreams = new ArrayList(packetStreamTriples.size());
    for (Iterator it = packetStreamTriples.iterator(); it.hasNext();) {

      // collect the subject of each packet stream triple
      NPTriple npTriple = (NPTriple) it.next();
      Token packetStream = npTriple.getNPSubject();
      packetStreams.add(packetStream);
    }
    return packetStreams;
  }

  /**
   * Gets the part of a packet stream that holds its oldest sequence number.
   * @param metadata
   * @param packetStreamResource
   * @return the oldest sequence number resource or null if none found
   */
  Token getOldestSequenceNumberResource(TriplesBundle metadata, Token packetStreamResource) {
    TriplesBundle parts
      = metadata.getWithSubjectPredicate(packetStreamResource,
        PredefinedTokens.DC_HAS_PART);

    for (Iterator it = parts.iterator(); it.hasNext();) {
      Object part = ((NPTriple) it.next()).getRdfObject();
      TriplesBundle oldestSeqNums
        = metadata.getWithSubjectPredicateObject(part,
          PredefinedTokens.RDF_TYPE,
          PredefinedTokens.NMX_TYPE_OLDESTSEQNUM);

      if (oldestSeqNums != null && oldestSeqNums.size() > 0) {
        return ((NPTriple) oldestSeqNums.iterator().next()).getNPSubject();
      }
    }
    return null;
  }

  /**
   * Gets the payload of the oldest sequence number resources in the metadata.
   * @param metadata
   * @return the payload if all such resources share a single one, otherwise null
   */
  String getOldestSeqNoPayloadFromMetadata(TriplesBundle metadata) {

    TriplesBundle oldestSeqNumTypes
      = metadata.getWithPredicateObject(PredefinedTokens.RDF_TYPE,
        PredefinedTokens.NMX_TYPE_OLDESTSEQNUM);

    HashSet payloads = new HashSet();
    for (Iterator it = oldestSeqNumTypes.iterator(); it.hasNext();) {
      Triple triple = (Triple) it.next();
      Object subject = triple.getSubject();
      Iterator triples
        = metadata.getWithSubjectPredicate(subject,
          PredefinedTokens.NMX_TERMS_PAYLOAD)
          .iterator();

      while (triples.hasNext()) {
        Triple packetStream = (Triple) triples.next();
        payloads.add(packetStream.getObject());
      }
    }

    // Exactly one distinct payload value is required; none, or several different ones, give null.
    if (payloads.size() == 1) {
      return (String) payloads.iterator().next();
    } else {
      return null;
    }
  }

  /**
   * Gets the metadata from an NP packet by combining the triples of all its
   * BRDF payloads.
   * @param metaPacket
   * @return the combined metadata
   */
  TriplesBundle getMetadataFromPacket(NPPacket metaPacket) {
    Iterator payloads
      = metaPacket.getPayloadsByType(PredefinedTokens.TYPE_BRDF).iterator();
    // Triples from all BRDF payloads are merged into one set before loading.
    HashSet metadata = new HashSet();
    while (payloads.hasNext()) {
      BinaryRDFPayload payload = (BinaryRDFPayload) payloads.next();
      // Accumulate all the triples and reconstruct the metadata rdf into
      // on TriplesBundle. This should simplify the process of parsing
      // the rdf.
      metadata.addAll(payload.getTriples());
    }
    return TriplesBundle.load(metadata);
  }

  protected void setTDMAEanbleStartup(boolean enable) {
    tdmaEnabledOnStartup = enable;
  }

  protected void setTDMASlotDurationStartup(int slotDuration) {
    tdmaSlotDurationOnStartup = slotDuration;
  }

  private void updateBandAcquisitionMap(String ipAddress, NPPacket packet ) {
    updateOldestSequenceNumber(packet.getBandId(), packet.getSeqNo(), packet.getTime());
    addBandServer(packet.getBandId(), ipAddress);
  }

  /**
   * Update the oldest sequence number  and time of oldest sequence number for
   * a band.
   *
   * @param bandId     the bandId.
   * @param seqNo     the sequence number.
   * @param packetTime  the packet time (in nanoseconds)
   */
  private void updateOldestSequenceNumber(BandId bandId,
                                          long seqNo,
                                          long packetTime) {

    // Update the oldest seq no. If the passed in seq
    // no is not larger than the one previously and the packet is newer.
    long timeOfOldestSeqNum = getBandAcquistionMap().getTimeOfOldestSequenceNumber(bandId);
    long oldestSeqNum = getBandAcquistionMap().getOldestSequenceNumber(bandId);

    // Example: the stored oldest is 500 at time T. A later packet with sequence 10 replaces it (10
    // <= 500 and newer). Sequence 600 is ignored, and so is sequence 10 with a time not after T.
    if (seqNo <= oldestSeqNum && packetTime > timeOfOldestSeqNum) {
      getBandAcquistionMap().addOldestSequenceNumber(bandId,new Long(seqNo),new Long(packetTime));
    }
  }

  /*
    Add a band server entry to the band acquisition map.  Will add default port number to ip address if does not have one.
  */
  public void addBandServer(BandId bandId, String ipAddress) {

    // An address without ':' has any trailing slash dropped and ':' plus the default port
    // appended. An address already containing ':' is kept as given. Nothing is added when no
    // default port is set.
    if (ipAddress.indexOf(":")==-1 && MissionControl.instance().getDefaultPort()!=null)  {
      // remove slash from end if it's there
      if(ipAddress.endsWith("/")) {
        ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
      }
      // add default port number
      ipAddress = ipAddress + ":" + MissionControl.instance().getDefaultPort();
    }

    if ( Log.isDebug() && !getBandAcquistionMap().bandExists(bandId) ) {
      Log.debug(this, 73, new StringBuffer().append("Adding bandServer: ")
        .append(ipAddress)
        .append(" for ")
        .append(bandId.toString())
        .toString());
    }
    getBandAcquistionMap().addBandServer(bandId, ipAddress);
  }

  private  void processGapRequests() {
    if (getGapRequestThread() == null) {
      if (Log.isDebug()) {
        Log.debug(this, 45, "Starting process gap request thread");
      }
      ProcessGapRequests gapRequestThread = new ProcessGapRequests();
      // The new thread is registered before it starts and also registers itself when it runs, so
      // isProcessingGapRequests is true from the start.
      setGapRequestThread(gapRequestThread);
      gapRequestThread.start();
    } else {
      // A running thread is not restarted; it runs one more round after its current one.
      getGapRequestThread().doRunAgain();
    }
  }

  /**
   * <b>Description:<b><br>
   * Runs as a separate thread and processes gap requests added to the
   * AcquisitionManager. After going through the gapQueue
   * TIMES_THROUGH_GAP_QUEUE times the gaps are recalculated on the next run.
   */
  private class ProcessGapRequests extends Thread {

    // if we have run through the gap queue TIMES_THROUGH_GAP_QUEUE times
    // then stop until we pick up more gaps
    /**
     * Should this thread keep looking for gaps to fill?
     */
    private boolean m_stayAlive = true;
    /**
     * Constructor.
     */
    public ProcessGapRequests() {
      super("ProcessGapRequests");
    }

    // Are there gaps left in the queue
    private boolean haveGapsToFill() {
      return getGapQueue().size() > 0;
    }
    /**
     * Records a request to process the gaps again while the thread is still
     * running. It is checked at the end of runProcessGaps.
     */
    private boolean m_runAgain = false;

    public void doRunAgain() {
      m_runAgain = true;
    }

    /**
     * Method to cause this thread to process periodic backfilling of the gaps.
     */
    public void run() {
      if (Log.isDebug()) {
        Log.debug(this,46,"Running process gap request thread");
      }
      runProcessGaps();
    }

    private void runProcessGaps() {
      synchronized (getGapQueue()) {
        try {
          while (true) {
            // The thread registers itself on every round. The finally block clears the
            // registration when the thread ends, which is how isProcessingGapRequests and
            // processGapRequests tell a running thread from none.
            setGapRequestThread(this);
            setStayAlive(true);
            boolean dataReceived = false;

            checkForGaps();

            // Go through the gap queue  for 3 time
            // or until we have no gaps or no longer stayAlive
            for (int i = 0; i < TIMES_THROUGH_GAP_QUEUE && haveGapsToFill()
              && isStayAlive(); i++) {

              if (Log.isDebug()) {
                Log.debug(this,26,"Going through gap queue have: "+getGapQueue().size()+" gaps.");
              }
              // Up to TIMES_THROUGH_GAP_QUEUE passes; fewer when the queue empties or
              // setStayAlive(false) is called.
              dataReceived |= getGapQueue().fillAllGaps();
            }
            // if we got data then flush it.
            if (dataReceived) {
              // One flush after all passes, not one per gap.
              flushStore();
            }
            // Any number of doRunAgain calls during a round collapse into one more round, which
            // recomputes the gaps from scratch.
            if(m_runAgain) {
              m_runAgain = false;
              if(Log.isVerbose()) {
                Log.verbose(this,79,"Running process gap request thread again...");
              }
            }
            else {
              break;
            }
          }
        } catch (Exception ex) {
          if (Log.isError()) {
            Log.error(this,27, "Got an exception while processing the gap requests.", ex);
          }
        } finally {
          if (Log.isDebug()) {
            Log.debug(this,47,"Finished processing gap request thread");
          }
          setGapRequestThread(null);
        }
      }
    }
    private boolean isStayAlive() {
      return m_stayAlive;
    }
    protected void setStayAlive(boolean stayAlive) {
      // Propagate the stayAlive value to the Gap Queue.
      getGapQueue().setStayAlive(stayAlive);
      m_stayAlive = stayAlive;
    }
  }

  /**
   * Queries the ARM for the oldest packet time in the store.
   *
   * @return the oldest packet start time in the store in nanoseconds
   */
  private long getOldestPacketTime() throws Exception {

    URL url = new URL(new StringBuffer()
      .append(MissionControl.instance().getArmUri())
      .append(OLDEST_PACKET_TIME_URLSUFFIX).toString());

    HttpClient client = getHttpClient(url);

    // Any status other than 200 aborts the gap check. checkForGaps logs it and leaves the existing
    // queue untouched.
    if (client.getResponseCode() != 200) {
      throw new Exception(new StringBuffer()
        .append("Could not get oldest packet time: ")
        .append(client.getResponseCode())
        .append(" ")
        .append(client.getResponseMessage())
        .toString());
    }

    InputStream binaryRDF = client.getResponseBodyAsStream();
    client.end();

    long oldestPacketTime = parseOldestPacketTime(binaryRDF);

    // A reported time earlier than the last accepted one (initially OLDEST_PACKET_DEFAULT_TIME) is
    // rejected, so the start of the gap search does not move back.
    if(oldestPacketTime<m_oldestPacketTime) {
      if(Log.isWarning()) {
        StringBuffer warning = new StringBuffer("Oldest packet time: ");
        warning.append(DateFormats.getISO8601NoZone().format(oldestPacketTime/NANOSECONDS_PER_MILLISECOND));
        warning.append("(");
        warning.append(oldestPacketTime);
        warning.append(")is too old. Using previous oldest time (");
        warning.append(DateFormats.getISO8601NoZone().format(m_oldestPacketTime/NANOSECONDS_PER_MILLISECOND));
        warning.append(")");
        Log.warning(this,42,warning.toString());
      }
      return m_oldestPacketTime;
    }
    else if(Log.isDebug()) {
      Log.debug(this,77,"Oldest packet time is: "
        + DateFormats.getISO8601NoZone()
            .format(oldestPacketTime/NANOSECONDS_PER_MILLISECOND));
    }
    m_oldestPacketTime = oldestPacketTime;
    return m_oldestPacketTime;
  }

  private HttpClient getHttpClient(URL url) throws MalformedURLException, IOException, ProtocolException  {
    HttpClient client = new HttpClient(url.toString());
    client.setRequestHeader("Content-Length", "0");
    client.get();
    return client;
  }

  private long parseOldestPacketTime(InputStream binaryRDF) throws Exception {
    try {
      DataInput stream = new DataInputStream(binaryRDF);
      NPTriple triple = new NPTriple(stream);
      // The body must be one triple whose subject is the oldest-packet-time resource. Its object
      // is read as a Long in nanoseconds.
      if(!PredefinedTokens.RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME.equals(triple.getNPSubject())) {
        Log.error(this,24,"Problem parsing binary RDF in getting oldest packet time.");
        throw new Exception("Could not parse oldest packet time: "+triple.toString());
      }
      Long oldestTime = (Long)triple.getRdfObject();
      return oldestTime.longValue();
    } catch (Exception ex) {
      Log.error(this,25,"Problem parsing binary RDF object in getting oldest packet time",ex);
      throw ex;
    }
  }

  // Accessors.

  public boolean haveGottenAPostData() {
    return m_gotPost;
  }

  /**
   * Start streaming NP packets over UDP to the destinations set in the
   * StreamingDataResourceOwner.  When TDMA is enabled and streaming goes
   * over Serial Port 1, the timing status is monitored and streaming is not
   * started while the timing is bad.
   *
   * @throws IOException
   */
  protected void startDataStreaming() throws IOException {
    StreamingDataResourceOwner cfg = StreamingDataResourceOwner.instance();

    boolean streamingToSerialPort1 = isStreamingToSerialPort1(getIpAddress(cfg));

    // Under TDMA with streaming over serial port 1, any earlier monitor is cancelled so only one
    // runs. No sender is created while timing is bad; the monitor starts streaming once timing is
    // good.
    if ( tdmaEnabledOnStartup && cfg.isStreamingNPPackets() && streamingToSerialPort1) {
      if ( timeMonitor != null ) {
        timeMonitor.cancel();
      }
      timeMonitor = monitorTimingStatus();

      if ( isTimingGood() == false ) {
        return;
      }
    }

    stopDataStreaming();

    // init socket with no explicit bind.
    // let system choose port and get IP address
    DatagramSocket  socket = new DatagramSocket();

    // Keeps the last RETX_QUEUE_LENGTH (100) sent packets for retransmit requests.
    PacketQueue retxPacketQueue = new PacketQueue(RETX_QUEUE_LENGTH);

    // create the UDP Packet Sender
    m_udpPacketSender = new UdpPacketSender(cfg.getIpAddress()  , cfg.getPortNumber()  , socket  , retxPacketQueue);
    m_udpPacketSender.setAddress2( cfg.getIpAddress2() );
    m_udpPacketSender.setPort2( cfg.getPortNumber2() );

    int maximumStreamingOutput = getMaximumStreamingOutput(m_udpPacketSender.getAddress() , cfg);

    m_udpPacketSender.setThroughput( maximumStreamingOutput );
    m_udpPacketSender.start();

    setupUdpReceiver();
  }

  private InetAddress getIpAddress(StreamingDataResourceOwner cfg) throws UnknownHostException {
    InetAddress address = null;
    address = InetAddress.getByName( cfg.getIpAddress() );
    if ( address == null ) {
      address = InetAddress.getLocalHost();
    }
    return address;
  }

  private void setupUdpReceiver() throws IOException {
    // Created only while no receiver exists and NP streaming is on. stopDataStreaming clears it,
    // so the next start builds a new one on the new socket.
    if (m_udpPacketReceiver == null && StreamingDataResourceOwner.instance() != null && StreamingDataResourceOwner.instance().isStreamingNPPackets()) {
      UdpPacketSender sender = getUdpPacketSender();

      m_retxHandler = new ReTxRequestHandler(sender, sender.getSecondaryQueue());
      // The receiver shares the sender's socket, so retransmit requests are read on the same port
      // packets are sent from.
      m_udpPacketReceiver = new UdpPacketReceiver(m_retxHandler, sender.getDatagramSocket());
      m_udpPacketReceiver.start();
    }
  }

  public void startReTxRequestHandler() throws IOException {
    if( getReTxRequestHandler()==null ) {
      setupUdpReceiver();
    }
    if (Log.isVerbose()) {
      Log.verbose(this,78,"Starting ReTxRequest Handler...");
    }
    if( getReTxRequestHandler()!=null  && !getReTxRequestHandler().isAlive() ) {
      getReTxRequestHandler().start();
    }
  }

  private ReTxRequestHandler getReTxRequestHandler() {
    return m_retxHandler;
  }

  protected void stopDataStreaming() {
    if(m_udpPacketSender!=null) {
      if (Log.isDebug()) {
        Log.debug(this,40,"Stopping Data Streaming...");
      }

      // Receiver and handler are created together in setupUdpReceiver, so both are stopped and
      // cleared together, before the sender.
      if (m_udpPacketReceiver!=null)  {

        m_udpPacketReceiver.stop();
        m_udpPacketReceiver = null;

        m_retxHandler.stop();
        m_retxHandler = null;
      }

      m_udpPacketSender.stop();
      m_udpPacketSender = null;
    }
  }

  protected void pauseReTxRequestHandler() {
    if( m_retxHandler!=null ) {
      m_retxHandler.pause();
    }
  }

  protected void unpauseReTxRequestHandler() {
    if( m_retxHandler!=null ) {
      m_retxHandler.unpause();
    }
  }

  protected boolean isDataStreamingStopped() {
    return m_udpPacketSender == null || !m_udpPacketSender.isRunningOk();
  }

  /**
   * Updates the address and port that the real time data is being sent to.  Stops
   * data streaming if NP streaming has been turned off.
   */
  protected void updateStreamingNPPacketsDestination() {
    StreamingDataResourceOwner cfg = StreamingDataResourceOwner.instance();

    synchronized (m_streamingMutex) {
      // Turning NP streaming off also cancels the timing monitor, so the monitor cannot restart
      // streaming.
      if (m_udpPacketSender != null && !cfg.isStreamingNPPackets()) {
        if ( timeMonitor != null ) {
          timeMonitor.cancel();
        }

        stopDataStreaming();

        return;
      } else if(cfg.isStreamingNPPackets()) {
        try {

          // Stop the timer that monitors status and start a new one if
          // streaming goes over serial port 1
          if ( tdmaEnabledOnStartup ) {
            if ( timeMonitor != null ) {
              timeMonitor.cancel();
            }
            // check if we're streaming over serial port 1
            if ( isStreamingToSerialPort1(getIpAddress(cfg)) ) {
              timeMonitor = monitorTimingStatus();
            }
          }

          // If no sender exists, this call starts streaming with the new destination instead of
          // retargeting an old sender.
          UdpPacketSender sender = getUdpPacketSender();
          if( sender!=null ) {
            sender.setAddress(cfg.getIpAddress());
            sender.setPort(cfg.getPortNumber());
            sender.setAddress2(cfg.getIpAddress2());
            sender.setPort2(cfg.getPortNumber2());

            int maximumStreamingOutput = getMaximumStreamingOutput(sender.getAddress() , cfg);

            // A cap of 0 or less means no serial-port limit and no configured throughput, so
            // throttling is turned off.
            if( maximumStreamingOutput > 0 ) {
              sender.setThroughput(maximumStreamingOutput);
            } else {
              sender.disableThrottle();
            }
          }
        }
        catch (UnknownHostException ex) {
          Log.error(this,27,"Problem with streaming destination",ex);
        }
        catch (IOException ex) {
          Log.error(this,28,"Problem with streaming destination",ex);
        }
      }
    }
  }

  /**
   * Method to get the total max throughput of data to be sent out the address
   * set by the StreamingDataResourceOwner.<br>
   * @param address The host that we are trying to get the maximum streaming
   * output to.
   * @param cfg The streaming configuration.
   * @return The maximum streaming output based on the  TDMA slot time and the
   * StreamingDataResourceOwner throughput property.
   */
  private int getMaximumStreamingOutput(InetAddress address, StreamingDataResourceOwner cfg) {
    int maximumStreamingOutput = getMaximumStreamingOutput(address);
    // The configured throughput wins when it is positive and either no serial-port cap applies
    // (-1) or it is lower than the cap. Example: cap -1 and setting 5000 gives 5000; cap 8460 and
    // setting 10000 keeps 8460; a setting of 0 keeps the cap.
    if ( cfg.getThroughput() > 0 &&
         ( maximumStreamingOutput < 1 || cfg.getThroughput() < maximumStreamingOutput ) ) {
      maximumStreamingOutput = cfg.getThroughput();
    }
    return maximumStreamingOutput;
  }

  /**
   * Method to get the total max throughput of data to be sent out the address
   * passed in (traffic over this destination will compete for
   * the bandwidth on the Serial Port 1).<br>
   *
   * @param host The host that we are trying to get the maximum streaming
   * output to.
   * @return -1 if not streaming over Serial Port 1.  Otherwise 90% of the
   * serial port speed, or, with TDMA enabled, 90% of the speed times the
   * slot duration percentage less the guard band.
   */
  protected int getMaximumStreamingOutput(InetAddress host) {
    int maximumStreamingOutput;
    boolean useThrottle = false;

    try {
      useThrottle = isStreamingToSerialPort1(host);
    } catch (UnknownHostException ex) {
      Log.warning(this,85,"Could not determine host for serial port interface",ex);
    }

    if( useThrottle ) {
      TDMAResourceOwner tdmaResource = TDMAResourceOwner.instance();

      if ( tdmaEnabledOnStartup ) {
        int speed = SerialPortOneResourceOwner.instance().getSpeed();
        double slotDurationPercentage = tdmaSlotDurationOnStartup / 100.0;
        int guardBand = tdmaResource.getGuardBandValue();

        // With TDMA, the cap is 90% of the port speed times the slot share, less the guard band.
        // Example: speed 19200, slot duration 50 (0.5), guard band 200 gives 19200 * 0.5 - 200 =
        // 9400, then 9400 * 9 / 10 = 8460. The multiply by 9 runs before the divide by 10, so the
        // factor never truncates to integer 0.
        maximumStreamingOutput = ((int)(((speed * slotDurationPercentage) - guardBand)) * 9/10);
      } else {
        int speed = SerialPortOneResourceOwner.instance().getSpeed();
        // Without TDMA the cap is 90% of the port speed. Example: 19200 * 9 / 10 = 17280.
        maximumStreamingOutput = (speed * 9/10);
      }
    } else {
      maximumStreamingOutput = -1;
    }
    return maximumStreamingOutput;
  }

  private boolean isStreamingToSerialPort1(InetAddress host) throws UnknownHostException {
    // Streaming to something off the local ip subnet which happens through the serial port interface
    if ( isDefaultInterfaceSerialPort1() && SerialPortOneResourceOwner.instance().isPPPOrSlip() && ! isSameNetwork(host , InetAddress.getLocalHost() , 24 ) ) {
      return true;
    }
    // Streaming to SLIP host that is over the serial port interface
    if ( !isDefaultInterfaceSerialPort1() ) {
      // Otherwise, only the SLIP remote address or the PPP local address itself (a full 32-bit
      // match) goes over the serial port.
      if ( SerialPortOneResourceOwner.instance().isSlip() && isSameNetwork(host , InetAddress.getByName( SerialPortOneResourceOwner.instance().getSlipRemoteIP() ), 32 ) ) {
        return true;
      }
      // Streaming to PPP host that is over the serial port interface
      if ( SerialPortOneResourceOwner.instance().isPPP() && isSameNetwork( host , InetAddress.getByName( SerialPortOneResourceOwner.instance().getPPPLocalIP() ) , 32 ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the leading netmask bits of two addresses byte by byte. 24 compares the first three
   * bytes; 32 compares all four bytes of an IPv4 address.
   */
  boolean isSameNetwork(InetAddress address1, InetAddress address2, int netmask) {
    byte[] addr1 = address1.getAddress();
    byte[] addr2 = address2.getAddress();

    // Check which bytes have to match up exactly
    int i = 0;
    // i is left at netmask / 8, which is the index the partial-byte check below uses.
    for ( i = 0; i < netmask/8; i++ ) {
      if ( addr1[i] == addr2[i] ) {
        // Keep going
      } else {
        return false;
      }
    }

    // Now if there are extra bits, compare those too
    if ( netmask % 8 != 0 ) {
      // The extra bits are the high bits of the byte after the full ones. Example for netmask 20:
      // bytes 0 and 1 must match, extraBits is 4, mask is (16 - 1) << 4 = 0xF0, so only the top
      // four bits of byte 2 are compared. Netmasks 24 and 32 never reach this branch.
      int extraBits = netmask % 8;
      // the extra bits are the high bits of the next byte
      int mask = ( (int)Math.pow(2,extraBits) - 1 ) << (8 - extraBits);

      return (addr1[i] & mask) == (addr2[i] & mask);
    }

    // Looks like they're equal
    return true;
  }

  private boolean isDefaultInterfaceSerialPort1() {
    return "Serial Port 1".equals(CommunicationsResourceOwner.instance().getDestination());
  }

  private UdpPacketSender getUdpPacketSender() throws IOException {
    if (m_udpPacketSender == null) {
      startDataStreaming();
    }

    return m_udpPacketSender;
  }

  private InstrumentId getDataSource()  {
    return m_dataSource;
  }

  public void setDataSource(InstrumentId dataSource) {
    m_dataSource = dataSource;
  }

  public void setDefaultBandServer(String server){
    if ( server != null ) {
      addBandServer(new BandId(getDataSource()),server);
    }
  }

  private void setGotPosttedData() {
    m_gotPost = true;
  }
  /**
   * Increment the amount of received data since the last flush operation by
   * the provided amount.
   *
   * @param newDataRead
   */
  private void incrementDataReadSinceLastFlush(int newDataRead) {
    setDataReadSinceLastFlush(getDataReadSinceLastFlush() + newDataRead);
  }
  public int getDataReadSinceLastFlush() {
    return m_dataReadSinceLastFlush;
  }
  private void setDataReadSinceLastFlush(int dataReadSinceLastFlush) {
    m_dataReadSinceLastFlush = dataReadSinceLastFlush;
  }
  private void setBlockPercentDone(int blockPercentDone) {
    m_blockPercentDone = blockPercentDone;
  }
  /**
   * Checks whether the acquision is running OK.  This checks for 3 conditions.
   * <ul>
   *  <li>Received data after the last tick</li>
   *  <li>The flush succeeded</li>
   *  <li>The store had activity after the last tick</li>
   * </ul>
   *
   * @return whether the acquisition is running ok or not
   */
  public boolean isRunningOk() {
    // All three must hold. setHeartbeatChecked resets the received flag and records the store's
    // activity count, so the next check needs fresh activity of both kinds.
    return isReceivedSinceLastHeartbeat()
        && isFlushSucceeded()
        && isStoreActiveSinceLastHeartbeat();
  }
  /**
   * Indicates whether an NP packet has been received since the last tick.
   *
   * @return whether a packet has been received since the last tick or not
   */
  public boolean isReceivedSinceLastHeartbeat() {
    return m_receivedSinceLastHeartbeat;
  }

  private void setReceivedSinceLastHeartbeat(boolean receivedSinceLastHeartbeat) {
    m_receivedSinceLastHeartbeat = receivedSinceLastHeartbeat;
  }
  /**
   * Indicates whether the store has been active since the last tick, based
   * on the store's activity count.
   *
   * @return whether the store has been active since the last tick.
   */
  public boolean isStoreActiveSinceLastHeartbeat() {
    // Any change in the store's activity count since setHeartbeatChecked counts as activity. A
    // missing store counts as none.
    return validStore()
           &&
           NPStore.instance().getActivityMonitor().getLastActivityCount() != m_lastStoreActivityCheck;
  }
  /**
   * Did the periodic flush operation succeed or not
   *
   * @return whether the periodic flush passed
   */
  public boolean isFlushSucceeded() {
    return m_flushSucceeded;
  }

  private void setFlushSucceeded(boolean b) {
    m_flushSucceeded = b;
  }
  /**
   * Set the current heatbeat status as checked.
   *
   */
  public void setHeartbeatChecked() {
    setReceivedSinceLastHeartbeat(false);
    if (validStore()) {
      m_lastStoreActivityCheck = NPStore.instance().getActivityMonitor().getLastActivityCount();
    }
  }
  /**
   * Indicates whether the Acquisition Manager has been closed.
   *
   * @return whether the Acquisition Manager has been closed.
   */
  private boolean isClosed() {
    return m_closed;
  }
  /**
   * Set whether the Acquisition Manager has been closed.
   *
   * @param b whether the Acquistion Manager has been closed.
   */
  private void setClosed(boolean b) {
    m_closed = b;
  }

  /**
   * -1 means not loaded yet. The first read takes the last sequence number from the store;
   * example: a last stored value of 41 makes the next issued number 42. If the store holds none,
   * or the lookup fails, the value stays -1 and the lookup is tried again next time.
   */
  public int getSohSequenceNumber() {
    if (m_sohSequenceNumber == -1) {
      try {
        BandId controllerSohBandId
          = new BandId(getDataSource(),
          PredefinedTokens.BAND_SOH_CONTROLLER);
        int lastSeqNo = getLastSeqNo(controllerSohBandId);
        if (lastSeqNo > -1) {
          setSohSequenceNumber(lastSeqNo);
        }
      } catch (Exception ex) {
        if (Log.isWarning()) {
          Log.warning(this, 49, "Problem getting the next sohSequence Number, starting with 0.", ex);
        }
        setSohSequenceNumber(-1);
      }
    }
    return m_sohSequenceNumber;
  }

  private void setSohSequenceNumber(int sohSequenceNumber) {
    m_sohSequenceNumber = sohSequenceNumber;
  }

  /**
   * With an empty store, -1 + 1 makes the first number 0. From then on the value is not -1, so the
   * store is not queried again.
   */
  private int getNextSohSequenceNumber() {
    setSohSequenceNumber(getSohSequenceNumber() + 1);
    return getSohSequenceNumber();
  }

  public int getSohMetadataSequenceNumber() {
    if (m_sohMetadataSequenceNumber == -1) {
      try {
        BandId controllerSohMetaBandId
          = new BandId(getDataSource(),
          PredefinedTokens.BAND_SOH_CONTROLLER_META);
        int lastSeqNo = getLastSeqNo(controllerSohMetaBandId);
        if (lastSeqNo > -1) {
          setSohMetadataSequenceNumber(lastSeqNo);
        }
      } catch (Exception ex) {
        if (Log.isWarning()) {
          Log.warning(this, 49, "Problem getting the next sohMetaSequence Number, starting with 0.", ex);
        }
        setSohMetadataSequenceNumber(-1);
      }
    }
    return m_sohMetadataSequenceNumber;
  }

  private void setSohMetadataSequenceNumber(int sohSequenceNumber) {
    m_sohMetadataSequenceNumber = sohSequenceNumber;
  }

  /**
   * Same numbering rule as the SOH counter, applied to the controller SOH metadata band.
   */
  private int getNextSohMetadataSequenceNumber() {
    setSohMetadataSequenceNumber(getSohMetadataSequenceNumber() + 1);
    return getSohMetadataSequenceNumber();
  }

  public int getLastSeqNo(BandId bandId) throws StoreException, IOException {
    NPPacket lastMetaPacket = NPStore.instance().getMostRecentPacket(bandId);
    if (lastMetaPacket != null) {
      return lastMetaPacket.getSeqNo();
    }
    return -1;
  }

  /**
   * Get the number of time series data packets processed.
   * @return the number of time series data packets processed
   */
  public long getDataPacketsProcessed() {
    return m_dataPacketsProcessed;
  }

  private void setDataPacketsProcessed(long packetsProcessed) {
    synchronized (getSynchIncrementsObject()) {
      m_dataPacketsProcessed = packetsProcessed;
    }
  }

  public long getSohPacketsProcessed() {
    return m_sohPacketsProcessed;
  }


  public synchronized void setSohPacketsProcessed(long packetsProcessed) {
    synchronized (getSynchIncrementsObject()) {
      m_sohPacketsProcessed = packetsProcessed;
    }
  }

  private void incrementDataPacketsProcessed() {
    setDataPacketsProcessed(getDataPacketsProcessed() + 1);
  }

  private void incrementSohPacketsProcessed() {
    setSohPacketsProcessed(getSohPacketsProcessed() + 1);
  }

  private synchronized Object getSynchIncrementsObject() {
    return m_synchIncrementsObject;
  }

  private boolean isProcessingGapRequests() {
    return getGapRequestThread() != null;
  }

  /**
   * The running gap request thread, or null when none is running. Not synchronized: the thread
   * sets itself while it holds the gap queue lock.
   */
  private ProcessGapRequests getGapRequestThread() {
    return m_gapRequestThread;
  }

  private void setGapRequestThread(ProcessGapRequests gapRequestThread) {
    m_gapRequestThread = gapRequestThread;
  }

  HashMap getFileStorageOfPacketsMap() {
    return m_fileStorageOfPacketsMap;
  }

  private void clearFileStorageOfPacketsMap() {
    m_fileStorageOfPacketsMap = null;
  }

  private void initFileStorageOfPacketsMap() {
    m_fileStorageOfPacketsMap = new HashMap(2);
  }

  /**
   * Get the file storing packets to be processed later.
   * @param ipAddress
   * @return FileStorageOfPackets object or null if there isn't one
   *
   **/
  public FileStorageOfPackets getFileStorageOfPackets(String ipAddress) {
    synchronized(m_synchFileStorageObject) {
      HashMap map = getFileStorageOfPacketsMap();
      if(map==null) {
        return null;
      }
      return (FileStorageOfPackets) map.get(ipAddress);
    }
  }

  /**
   * Returns whether this is using FileStorageOfPackets at this time. If it is not finished
   * be use then it will return yes, it is using
   * @param ipAddress
   * @return true if the object is being used
   */
  public boolean isUsingFileStorageOfPackets(String ipAddress) {
    FileStorageOfPackets fileStorageOfPackets = getFileStorageOfPackets(ipAddress);
    // A source is using file storage only while its file exists and is not finished.
    return (fileStorageOfPackets!=null ? (fileStorageOfPackets.isFinished()==false) : false);
  }

  /**
   * Delete the file storing packets.
   *
   **/
  public void deleteFileStorageOfPackets() {

    if(getFileStorageOfPacketsMap()==null) {
      return;
    }
    // The keys are copied because each delete removes its entry from the map being iterated.
    List ipAddresses = new ArrayList(getFileStorageOfPacketsMap().keySet());
    Iterator it = ipAddresses.iterator();
        while(it.hasNext()) {
      String ipAddress = (String)it.next();
      deleteFileStorageOfPackets(ipAddress);
    }
    clearFileStorageOfPacketsMap();
  }

  /**
   * Delete the FileStorageOfPacket synchronized with m_synchFileStorageObject.
   * @param ipAddress
   */
  public void deleteFileStorageOfPackets(String ipAddress) {
    synchronized(m_synchFileStorageObject) {
      try {
        if (getFileStorageOfPackets(ipAddress)!=null) {
          if (Log.isVerbose())  {
            Log.verbose(this,69,"About to delete File Storage of Packets for "+ipAddress);
          }
          if (getFileStorageOfPackets(ipAddress).delete() == false)  {
            Log.error(this, 67, "Problem deleting File Storage of Packets for "+ipAddress+" -- will try and delete on exit.");
          }
          removeFileStorageOfPackets(ipAddress);
        }
      }
      catch (Exception ex)  {
        Log.error(this,59, "Problem deleting File Storage of Packets for "+ipAddress ,ex);
      }
    }
  }

  private void removeFileStorageOfPackets(String ipAddress) {
    HashMap map = getFileStorageOfPacketsMap();
    if(map!=null) {
      map.remove(ipAddress);
      // An empty map is dropped, so getFileStorageOfPacketsMap returns null and live packets go
      // straight to the store again.
      if(map.size()==0) {
        clearFileStorageOfPacketsMap();
      }
    }
  }

  public String getDirectoryOfFileStorage() {
    return m_directoryOfFileStorage;
  }

  /**
   * Set the directory for file storage files, deletes all file storage files
   * in the directory starting with DEFAULT_FILE_STORAGE_FILE_NAME
   * @param directoryOfFileStorage
   */
  public void setDirectoryOfFileStorage(String directoryOfFileStorage) {
    m_directoryOfFileStorage = directoryOfFileStorage;
    File dir = new File(getDirectoryOfFileStorage());

    FilenameFilter filter = new FilenameFilter()
    {
      public boolean accept(File dir, String name) {
        return name.startsWith(DEFAULT_FILE_STORAGE_FILE_NAME);
      }
    };

    File[] files = dir.listFiles(filter);
    // listFiles returns null when the directory is missing or cannot be listed; nothing is deleted
    // then.
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      // Existing files with the prefix are removed when the directory is set, before any new file
      // is created in it.
      if ( files[i].exists() && files[i].delete() == false ) {
        Log.warning(this, 91, "Could not delete file: " + files[i].getName());
      }
    }
  }

  /**
   * Create a FileStorageOfPackets and store it in the hashtable using
   * ipAddress as the key.  If it already exists, return false
   *
   * @param ipAddress
   * @return false if we could not create a FileStorageOfPackets
   */
  public boolean createFileStorageOfPackets(String ipAddress) {
    try {
      // After one creation failure, no file storage is created again until
      // setCannotCreateFileStorage(false). Packets arriving while the store is not ready are then
      // only streamed.
      if(isCannotCreateFileStorage()) {
        return false;
      }
      if( getFileStorageOfPackets(ipAddress)!=null ) {
        return false;
      }
      HashMap map = getFileStorageOfPacketsMap();
      if(map==null) {
        initFileStorageOfPacketsMap();
        map = getFileStorageOfPacketsMap();
      }
      // Files are numbered in creation order: the first source gets DEFAULT_FILE_STORAGE_FILE_NAME +
      // "1", the second + "2", and numbers are not reused.
      String filename = DEFAULT_FILE_STORAGE_FILE_NAME+(++m_fileStorageFileNumber);
      map.put( ipAddress, new FileStorageOfPackets(getDirectoryOfFileStorage(), filename, ipAddress));
      if (Log.isDebug())   {
        Log.debug(this,66,"Created or opened File Storage for "+ipAddress);
      }
    } catch (Exception ex) 
    {
      Log.error(this,55,"Can not create File Storage, no packets will be stored",ex);
      setCannotCreateFileStorage(true);
      return false;
    }
    return true;
  }

   /**<p>There are three statuses for file storage.</p>
   * <ol>
   * <li>Processing File Storage  - we are processing a file.</li>
   * <li>Using File Storage - we have a file for a station but it has not been processed yet</li>
   * <li>Not using file storage - no File Storage object has been created and the user is free
   * to use the file if we need it in the processing of data</li>
   * </ol>
   *
   * @return true if we are processing file storage
   **/
  public boolean isProcessingFileStorage() {
    return m_processingFileStorage;
  }

  protected boolean isCannotCreateFileStorage() {
    return m_cannotCreateFileStorage;
  }

  protected void setCannotCreateFileStorage(boolean cannotCreateFileStorage) {
    m_cannotCreateFileStorage = cannotCreateFileStorage;
  }

  public void setProcessingFileStorage(boolean processingFileStorage) {
    m_processingFileStorage = processingFileStorage;
  }

  /**
   * <b>Description: </b><br>
   * <p>
   * Reads the packets buffered in each FileStorage and processes them.
   **/
  private class ProcessPacketsInAFile extends Thread {
    public ProcessPacketsInAFile() {
      super("ProcessPacketsInAFile");
    }

    public void run() {
      try {
        if (Log.isDebug()) {
          Log.info(this,60,"Starting to process packets in a file");
        }

        // The set of sources is copied at the start. A source whose file is created later is not
        // replayed by this thread.
        List ipAddresses = new ArrayList(getFileStorageOfPacketsMap() .keySet());

        Iterator it = ipAddresses.iterator();

        while (it.hasNext()) {
          String ipAddress = (String) it.next();
          boolean continueLoopingFile = true;
          while (continueLoopingFile) {
            try {
              AddressableDataBuffer buffer = null;
              // Only the read is done under the file-storage lock. Processing runs outside it, so
              // other threads can keep appending packets for this source meanwhile.
              synchronized (m_synchFileStorageObject) {
                FileStorageOfPackets fileStorage = getFileStorageOfPackets(ipAddress);
                if (fileStorage!=null) {
                  buffer = fileStorage.getPackets(DATA_TO_READ_FROM_FILE);
                  // A read of nothing, or of 26112 bytes (half of DATA_TO_READ_FROM_FILE) or less,
                  // marks the file finished. That last short buffer is still processed below.
                  if(buffer == null ||
                     buffer.getDataBuffer().getLength() <=
                       (DATA_TO_READ_FROM_FILE / 2)) {
                    fileStorage.setFinished(true);
                    continueLoopingFile = false;
                  }
                }
                else {
                  continueLoopingFile = false;
                }

              }
              if( buffer!=null ) {
                if (Log.isVerbose()) {
                  Log.verbose(this,68, "Processing Data Block from " + ipAddress + " " + buffer.getDataBuffer().getLength() + "B from file.");
                }
                processDataBlock(buffer, true, true);
              }
              Thread.yield();
            } catch (Exception ex) {
              Log.error(this,58,"Problem reading file storage of Packets for "+ipAddress,ex);
              // A read error deletes this source's file together with any packets still buffered
              // in it.
              deleteFileStorageOfPackets(ipAddress);
              continueLoopingFile = false;
            }
          }
          // After the source is marked finished, one more read picks up packets appended since the
          // last read. Then the file is deleted and its map entry removed.
          completeProcessingFileStorage(ipAddress);
          if (Log.isVerbose()) {
            Log.verbose(this,84,"Finished processing packets from "+ipAddress+" in file");
          }
        }
        if (Log.isInfo()) {
          Log.info(this,61,"Finished processing packets in all files");
        }
      } catch (Exception ex) {
        Log.error(this,83,"Error processing file storage of packets",ex);
      }
      finally {
        // The flag is always cleared so processFileStorage can start a new reader. The retransmit
        // handler paused in handleStoreNotReady is resumed here.
        setProcessingFileStorage(false);
        unpauseReTxRequestHandler();
      }
    }

    private AddressableDataBuffer completeProcessingFileStorage(String ipAddress) throws IOException {
      FileStorageOfPackets fileStorage = getFileStorageOfPackets(ipAddress);
      AddressableDataBuffer buffer = null;
      if(fileStorage!=null) {
          buffer = fileStorage.getPackets(DATA_TO_READ_FROM_FILE);
      }
      if( buffer!=null ) {
        if (Log.isVerbose()) {
          Log.verbose(this,90, "Processing Final Data Block from " + ipAddress + " " + buffer.getDataBuffer().getLength() + "B from file.");
        }
        processDataBlock(buffer, true, true);
      }
      deleteFileStorageOfPackets(ipAddress);
      return buffer;
    }
  }
}
