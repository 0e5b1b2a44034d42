package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractInternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketProcessor;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Triple;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton alert packet source. Alerts are queued through alert() and written to the store on the
 * "Alerter" consumer thread.
 */
public class AlertPacketSource extends AbstractInternalPacketSource implements PacketProcessor
{
  private final MetadataSequencer m_metadataSequencer;

  private final static int NS_PER_MS = 1000 * 1000;
  private final static int META_FREQUENCY = 100;
  private static AlertPacketSource m_instance;
  private final AlertConsumer m_alertConsumerThread;

  /**
   * -1 means the first sequence number has not yet been read from the store.
   */
  private int m_seqNo = -1;

  public static synchronized AlertPacketSource instance() {
    if( m_instance == null )
      m_instance = new AlertPacketSource();
    return m_instance;
  }

  private AlertPacketSource() {
    m_alertConsumerThread = new AlertConsumer();
    m_metadataSequencer = new MetadataSequencer( this, this, new AlertMetadataGenerator(DataSource.get()), META_FREQUENCY);
  }

  public void startProcessing()
  {
    if (m_alertConsumerThread != null && !m_alertConsumerThread.isAlive()) {
      m_alertConsumerThread.start();
    }
  }

  private AlertConsumer getAlertConsumerThread()
  {
    return m_alertConsumerThread;
  }

  /**
   * close processor, and stop thread.
   */
  public synchronized void close() {
    int timesToTry = 0;
    // This waits at most 50 × 500 ms = 25 s for queued alerts to drain before stopping the thread.
    // An interrupt does not end the wait early.
    while (getAlertConsumerThread().entriesOnQueue() && timesToTry++ < 50) {
      try {
        if (Log.isDebug()) {
          Log.debug(this, 20, "Trying to close alerts: " + getAlertConsumerThread().queueSize() + " alerts left.");
        }
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        // ignore
      }
    }
    getAlertConsumerThread().stop();
  }


  /**
   * insert an alert into the queue to be processed
   */
  public void alert(Alert alert) {
    // Long.MIN_VALUE marks an unset time. It is stamped here at enqueue, not when the alert
    // reaches the store.
    if (alert.getTimeInMillis() == Long.MIN_VALUE) {
      alert.setTimeInMillis(System.currentTimeMillis());
    }
    getAlertConsumerThread().put(alert);
  }

  /**
   * Writes the alert as an NP packet, emitting metadata packets as needed.
   */
  void processAlertToStore(Alert alert) {
    if( isReportingEnabled() ) {
      // The metadata sequencer runs first, so the metadata sequence number read below is the one
      // current after any metadata packet it emits.
      processMetaPacket();
      // The long millisecond time times the int NS_PER_MS is computed in long arithmetic. For
      // example, 1500 ms becomes 1,500,000,000 ns.
      long timeInNanosecs = (long)(alert.getTimeInMillis() * NS_PER_MS);
      NPPacket packet = NpPacketFactory.instance().create(
          getNextSeqNo(),
          getMetadataSeqNo(),
          timeInNanosecs,
          new BandId(DataSource.get(), PredefinedTokens.BAND_ALERT),
          PredefinedTokens.BAND_ALERT_META);
      addAlertPayload(packet, alert);
      super.processPacket(packet);
      // Counts each alert written. The sequencer was built with META_FREQUENCY 100 and uses this
      // count to pace metadata.
      getMetaSequencer().incrementFrequencyCounter();
    }
  }

  private void addAlertPayload(NPPacket packet, Alert alert) {
    RDFPayload alertPayload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), new NmxString(""));

    // put all the relevant field types into the payload
    for (Iterator it = alert.getTriples().iterator(); it.hasNext();) {
      alertPayload.addTriple((Triple) it.next());
    }

    // put the field type
    alertPayload.addTriple(new Triple(PredefinedTokens.NMX_TERMS_ALERT_TYPE, alert.getType(), false));

    packet.addPayload(alertPayload);
  }

  private int getNextSeqNo() {
    // The first call continues numbering from the store. Later calls just increment, so only one
    // store lookup is made.
    if( m_seqNo < 0 ) {
      setFirstSeqNo();
    }
    else m_seqNo++;
    return m_seqNo;
  }

  private void setFirstSeqNo() {
    BandId alertBandId = getMetaBandId();
    m_seqNo = calculateFirstSeqNo(alertBandId);
  }

  private int calculateFirstSeqNo(BandId bandId) {
    try {
      NPPacket lastPacket = StoreRegistryFinder.get().getDefaultStore().getMostRecentPacket(bandId);
      if (lastPacket == null) {
        return 0;
      }
      // If the last stored alert packet has sequence number 41, the next one is 42.
      return lastPacket.getSeqNo() + 1;
    }
    catch (Exception e) {
      // store is down or having trouble, the lookup is tried again with the next alert
      if (Log.isWarning())
        Log.warning(this, 1, "Problem getting the next Alert Sequence Number.", e);
      // If the store lookup fails, the alert stays buffered and numbering is not started.
      throw new RuntimeException("Problem getting the next Alert Sequence Number.", e);
    }
  }

  public BandId getMetaBandId() {
    return new BandId(DataSource.get(), PredefinedTokens.BAND_ALERT );
  }

  /**
   * Gets the stored alerts from time zero onwards.
   * @param maxCollectionSize the maximum size of the collection
   * @throws StoreException
   * @throws IOException
   */
  public Collection getAlertsSinceService(int maxCollectionSize) throws StoreException, IOException {
    return getAlertsSince(0, maxCollectionSize);
  }

  /**
   * Similar to above, gets the alerts since a specific time
   * @param timeInMillis timeInmillis
   * @param maxCollectionSize
   * @throws StoreException
   * @throws IOException
   */
  public Collection getAlertsSince(long timeInMillis, int maxCollectionSize) throws StoreException, IOException {
    TimeRange tRange = new InclusiveExclusiveTimeRange(timeInMillis * NS_PER_MS, Long.MAX_VALUE);
    return getAlerts(getMetaBandId(), tRange, maxCollectionSize);
  }

  /**
   * @param startSeqNum
   * @param maxCollectionSize
   * @throws StoreException
   * @throws IOException
   */
  public Collection getAlertsUsingSequence(int startSeqNum, int maxCollectionSize)
       throws StoreException, IOException
   {
     // For example, start 10 and size 20 give SequenceRange(10, 30).
     SequenceRange sRange = new SequenceRange(startSeqNum, startSeqNum+maxCollectionSize);

     AlertCollectionHandler handler = new AlertCollectionHandler();
     handler.addBandId(getMetaBandId());
     handler.setCollectionSize(maxCollectionSize);
     // Duplicate alerts are kept in the result.
     handler.setIgnoreDuplicates(false);

     StoreRegistryFinder.get().getDefaultStore().getUsingSequenceAndTime(handler, sRange, null);
     Collection result = handler.getResult();
     return result;
  }

  public Collection getAlerts(BandId alertBandId, TimeRange time, int maxCollectionSize) throws StoreException, IOException
   {
     AlertCollectionHandler handler = new AlertCollectionHandler();
     handler.addBandId(alertBandId);
     handler.setCollectionSize(maxCollectionSize);
     handler.setIgnoreDuplicates(false);

     StoreRegistryFinder.get().getDefaultStore().getUsingTime(handler, time);
     Collection result = handler.getResult();
     return result;
  }

  /**
   * The first range supplies the start and the last range supplies the end. With no stored ranges,
   * get(0) throws IndexOutOfBoundsException.
   */
  public SequenceRange getAlertsSequenceRange() throws StoreException {
    List packetRangeList = StoreRegistryFinder.get().getDefaultStore().getAvailableRangesClone(getMetaBandId());
    return new SequenceRange(
        ((PacketRange)packetRangeList.get(0)).getFirstSeqNo(),
        ((PacketRange)packetRangeList.get(packetRangeList.size()-1)).getLastSeqNo());
  }

  private int getMetadataSeqNo() {
    return getMetaSequencer().getSeqNo();
  }

  private void processMetaPacket() {
    getMetaSequencer().process();
  }

  private MetadataSequencer getMetaSequencer() {
    return m_metadataSequencer;
  }

  protected class AlertConsumer extends BufferedConsumer
  {
    private int m_numAlertsProcessed = 0;
    private List m_bufferOfAlerts;

    public AlertConsumer()
    {
      super("Alerter");
    }

    public void put(Alert alert)
    {
      append(alert);
    }

    public boolean entriesOnQueue() {
      if( getQsize() > 0 )
        return true;
      return false;
    }

    public int queueSize() {
      return getQsize();
    }

    public void process(Object object)
    {
      // Null entries and alerts arriving while the store is read-only are dropped, not buffered.
      if (object == null || StoreReadOnly.is())
        return;

      // if store is not available, add the alert to a buffer so it can be processed when the store comes online
      if (!StoreReady.is()) {
        addBufferedAlert(object);
        return;
      }

      // Alerts buffered earlier are written before this one, so store order follows arrival order.
      addBufferedAlert(object);
      processBufferOfAlerts();
    }

    protected void tick()
    {
      // process any alerts buffered while the store was unavailable
      processBufferOfAlerts();
    }

    private void processAlert(Alert alert)
    {
      processAlertToStore(alert);
      alertProcessed();
      // Logs once every 50 alerts.
      if (getNumAlertsProcessed()%50 == 0) {
         Log.debug(this, 50, getNumAlertsProcessed() + " alerts processed since system startup.");
       }
    }

    private void processBufferOfAlerts() {
      if( m_bufferOfAlerts != null && m_bufferOfAlerts.size() > 0 )
        if( StoreReady.is() ) {
          for (Iterator it = m_bufferOfAlerts.iterator(); it.hasNext();) {
            Object object = it.next();
            try {
              processAlert((Alert) object);
            } catch (RuntimeException e) {
              // Only a failed read of the first sequence number keeps this alert and later ones
              // buffered, to be tried again at the next tick. Any other failure is logged and the
              // alert dropped.
              if (m_seqNo < 0)
                return;
              Log.error(this, 51, getName() + " could not process " + object, e);
            }
            // Each alert is removed only after it has been processed or dropped.
            it.remove();
          }
        }
    }

    private void addBufferedAlert(Object alert) {
      if( m_bufferOfAlerts == null ) {
        m_bufferOfAlerts = new ArrayList();
      }
      m_bufferOfAlerts.add(alert);
    }

    private void alertProcessed() {
      m_numAlertsProcessed++;
    }

    private int getNumAlertsProcessed() {
      return m_numAlertsProcessed;
    }
  }
}
