package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataRequestObserver;
import ca.syberia.apollo.core.acq.statistics.timeseries.TimeSeriesAcquisitionStatistics;
import ca.syberia.apollo.core.acq.statistics.total.AcquisitionStatistics;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.BandId;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.packet.payload.two.BinaryRdfPayloadTwo;
import ca.syberia.range.GapRange;
import ca.syberia.rdf.MetaBundleReadOnly;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.RdfModelFactory;
import ca.syberia.rdf.RdfModelReadOnly;
import ca.syberia.rdf.RdfModelReadOnlyComposite;
import ca.syberia.rdf.Triple;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Service;
import ca.syberia.util.Time;
import ca.syberia.util.TimingBreakdown;
import ca.syberia.util.logging.LogMessageThrottle;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Performs the collection of statistics for the Acquisition subsystem.
 * This class records general totals (total number of packets received, total number
 * of retransmission requests and so on) and also the same totals for time series data.
 * Totals are kept independently for each data source.
 */
@ThreadSafe
public class AcquisitionStatisticsCollector extends StoreListener implements NpPacketObserver, DataRequestObserver, Service {
  /**
   * Each data source reports negative latency at most once per hour.
   */
  private static final long INTERVAL_LOG_NEGATIVE_LATENCY_MS = Time.minutesToMillis(60);

  private final Object m_mutex = new Object();

  @GuardedBy("m_mutex")
  private final Map<InstrumentId, AcquisitionStatistics> m_totalStatistics;

  @GuardedBy("m_mutex")
  private final Map<InstrumentId, TimeSeriesAcquisitionStatistics> m_timeSeriesStatistics;

  /**
   * Declared volatile so isInitialized() can read the flag without taking m_mutex.
   */
  @GuardedBy("m_mutex")
  private volatile boolean m_isInitialized = false;

  private final LogMessageThrottle m_storeNotReadyMessageThrottle = new LogMessageThrottle(Time.minutesToMillis(5));

  private final Map<InstrumentId, LogMessageThrottle> m_negativeLatencyLoggers = new HashMap<InstrumentId, LogMessageThrottle>();

  public static AcquisitionStatisticsCollector createAcquisitionStatisticsCollector() {
    return new AcquisitionStatisticsCollector();
  }

  private AcquisitionStatisticsCollector() {
    super(Log.getSimpleName(AcquisitionStatisticsCollector.class));
    m_totalStatistics = new HashMap<InstrumentId, AcquisitionStatistics>();
    m_timeSeriesStatistics = new HashMap<InstrumentId, TimeSeriesAcquisitionStatistics>();
    // If the Store is not ready yet this leaves the flag false. init() then retries on every
    // packet and data request until a load attempt completes.
    m_isInitialized = initializeStatistics();
  }

  public void init() {
    synchronized (m_mutex) {
      if (!isInitialized()) {
        // The check and the load both run under m_mutex, so only one thread loads from the Store.
        // Once the flag is true the load is never repeated.
        m_isInitialized = initializeStatistics();
      }
    }
  }

  public void initAfterSystemStartupComplete() {
    // currently nothing to do.
  }

  public String getServiceName() {
    return getClass().getSimpleName();
  }

  /**
   * Callers must hold m_mutex; the map is returned without locking.
   */
  private Map<InstrumentId, AcquisitionStatistics> getAllTotalsStatistics() {
    return m_totalStatistics;
  }

  private Map<InstrumentId, TimeSeriesAcquisitionStatistics> getAllTimeSeriesStatistics() {
    return m_timeSeriesStatistics;
  }

  protected AcquisitionStatistics getTotalStatistics(InstrumentId dataSource) {
    synchronized (m_mutex) {
      AcquisitionStatistics statistics = getAllTotalsStatistics().get(dataSource);
      // Creates a zeroed entry on first use, so callers never get null for an unknown data source.
      if (statistics == null) {
        statistics = new AcquisitionStatistics();
        getAllTotalsStatistics().put(dataSource, statistics);
      }

      return statistics;
    }
  }

  protected TimeSeriesAcquisitionStatistics getTimeSeriesStatistics(InstrumentId dataSource) {
    synchronized (m_mutex) {
      TimeSeriesAcquisitionStatistics statistics = getAllTimeSeriesStatistics().get(dataSource);
      if (statistics == null) {
        statistics = new TimeSeriesAcquisitionStatistics();
        getAllTimeSeriesStatistics().put(dataSource, statistics);
      }

      return statistics;
    }
  }

  private NPPacket getLastStatisticsPacketFromStore(Store store, BandId bandId) {
    NPPacket packet = null;
    try {
      packet = store.getMostRecentPacket(bandId);
    }
    catch (StoreException e) {
      // Store failures are logged and yield null, which the caller treats the same as no stored
      // packet.
      Log.error(this, 001, "Failed to retrieve last packet from store for bandId " + bandId + ".", e);
    }
    catch (IOException e) {
      Log.error(this, 002, "Failed to retrieve last packet from store for bandId " + bandId + ".", e);
    }
    if (Log.isDebug() && packet == null) {
      Log.debug(this, 003, "No last packet in store for bandId " + bandId);
    }
    return packet;
  }

  /**
   * Construct the BandId to be used when retrieving acquisition statistics packets from the Store.
   * @return The BandId.
   */
  private BandId getBandId() {
    // Statistics packets are stored under this instrument's own id, not under the data sources
    // they describe.
    return BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_ACQUISITION);
  }

  /**
   * Construct the BandId to be used when retrieving acquisition statistics metadata packets from the Store.
   * @return The BandId.
   */
  private BandId getMetaBandId() {
    return BandId.get(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_ACQUISITION_META);
  }

  /**
   * Initialize the acquisition statistics from the last stored packet.
   * @return True even if initialization failed for some reason. False ONLY if the Store was not ready.
   */
  private boolean initializeStatistics() {
    final boolean result = doInitializeStatistics();
    if (result) {
      Log.verbose(this, 004, "The acquisition statistics collector has been initialized");
    }
    return result;
  }
  /** 
   * Called to actually do the initialization of acquisition statistics.
   * @return True if the method could return without interruption otherwise false if the attempt was
   * interrupted due to the Store not being ready.
   */
  private boolean doInitializeStatistics() {
    if (!StoreReady.is()) {
      ApolloServiceLocator serviceLocator = (ApolloServiceLocator) GlobalServiceLocator.getServiceLocator();
      // The message is suppressed while the system is still starting, because the Store is
      // normally not ready then. Otherwise it is throttled to one report every five minutes.
      if (serviceLocator != null && serviceLocator.getSystemStatus() != null
          && !serviceLocator.getSystemStatus().isSystemStarting()) {
        m_storeNotReadyMessageThrottle.report(this, 004, Log.VERBOSE, "The Acquisition statistics collector cannot be initialized because the Store is not ready");
      }
      return false;
    }

    TimingBreakdown breakdown = new TimingBreakdown("init acq stats");

    Store store = DefaultStoreFinder.get();

    NPPacket packet = getLastStatisticsPacketFromStore(store, getBandId());
    breakdown.recordStepCompletion("get data");

    // retrieve the metadata packet
    NPPacket metaPacket = getLastStatisticsPacketFromStore(store, getMetaBandId());
    breakdown.recordStepCompletion("get metadata");

    // nothing to initialize from unless both the data and the metadata packets exist
    if (packet == null || metaPacket == null) {
      Log.debug(this, 218, "No packets found to initialize acquisitions statistics");
      return true;
    }

    // extract the payloads - there can be many - some will be for totals and some for time series data
    RdfModelReadOnlyComposite<NmxField> timeSeriesComposite = new RdfModelReadOnlyComposite<NmxField>();
    RdfModelReadOnlyComposite<NmxField> totalsComposite = new RdfModelReadOnlyComposite<NmxField>();
    for (Payload rawPayload : packet.getPayloads()) {
      // Every payload in the statistics band is expected to be a BinaryRdfPayloadTwo, otherwise
      // this cast throws.
      BinaryRdfPayloadTwo payload = (BinaryRdfPayloadTwo) rawPayload;
      NmxField name = payload.getName();
      try {
        // Payloads are matched by name prefix. A name matching neither prefix is ignored.
        if (name.toString().startsWith(PredefinedTokens.PAYLOAD_SOH_ACQUISITION_TOTALS.toString())) {
          totalsComposite.addModel(name, RdfModelFactory.loadNmxRdfModel((RdfModelReadOnly) payload.getRdfModel()));
        }
        else if (name.toString().startsWith(PredefinedTokens.PAYLOAD_SOH_ACQUISITION_TIME_SERIES.toString())) {
          timeSeriesComposite.addModel(name, RdfModelFactory.loadNmxRdfModel((RdfModelReadOnly) payload.getRdfModel()));
        }
      }
      catch (FieldException e) {
        Log.error(this, 20, "Unable to create RDF models during attempt to initialize acquisition statistics", e);

        // we must recognize that we have reached the stage where we should be initialized so we can stop trying
        return true;
      }
    }
    breakdown.recordStepCompletion("extract payloads");

    // Both kinds of payload are required. Having only one kind is treated the same as having none.
    if (totalsComposite.isEmpty() || timeSeriesComposite.isEmpty()) {
      Log.error(this, 005, "Failed to retrieve statistics payloads from Store - resetting statistics");

      // we must recognize that we have reached the stage where we should be initialized so we can stop trying
      return true;
    }

    // create rdf model bundles
    MetaBundleReadOnly timeSeriesBundle = new MetaBundleReadOnly(timeSeriesComposite);
    MetaBundleReadOnly totalsBundle = new MetaBundleReadOnly(totalsComposite);
    breakdown.recordStepCompletion("create rdf data models");

    // get the associated metadata packet
    BinaryRdfPayloadTwo metaPayload = null;
    List<Payload> payloads = metaPacket.getPayloads();
    // The metadata packet must hold exactly one payload. Zero or several payloads are treated as
    // missing metadata.
    if (payloads.size() == 1) {
      metaPayload = (BinaryRdfPayloadTwo) payloads.get(0);
    }
    if (metaPayload == null) {
      Log.error(this, 006, "No metadata for acquisition statistics - resetting statistics");

      // we must recognize that we have reached the stage where we should be initialized so we can stop trying
      return true;
    }

    // extract the totals and time series statistics for each data source
    NmxRdfModelReadOnly meta = RdfModelFactory.loadNmxRdfModel((RdfModelReadOnly) metaPayload.getRdfModel());
    breakdown.recordStepCompletion("create rdf metadata model");
    Collection<Triple> dataSourceModel = meta.getCollectionWithPredicate(PredefinedTokens.NMX_TERMS_DESCRIBES_DATA_FROM_DATASOURCE);
    breakdown.recordStepCompletion("get data sources");
    for (Triple dataSource : dataSourceModel) {
      InstrumentId instrumentId = (InstrumentId) dataSource.getObjectField();
      // The entries are created before extraction. If extraction fails, this data source keeps
      // cleared, zeroed entries rather than none.
      AcquisitionStatistics statistics = getTotalStatistics(instrumentId);
      TimeSeriesAcquisitionStatistics timeSeriesStatistics = getTimeSeriesStatistics(instrumentId);
      try {
        NmxField totals = getPartOfType(meta, dataSource.getSubjectField(), PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TOTALS);
        extractTotalsData(totals, (NmxRdfModelReadOnly) totalsBundle, meta, statistics);
      }
      catch (AcquisitionStatisticsRdfException totalsException) {
        Log.error(this, 007, "Failed to retrieve totals acquisition statistics for data source " + dataSource.getSubject() + " - resetting statistics", totalsException);
        // Only this data source is cleared. Sources processed earlier in the loop keep their
        // loaded values, and later sources are not loaded at all.
        statistics.clear();
        timeSeriesStatistics.clear();

        // we must recognize that we have reached the stage where we should be initialized so we can stop trying
        return true;
      }

      try {
        NmxField timeSeries = getPartOfType(meta, dataSource.getSubjectField(), PredefinedTokens.NMX_TYPE_ACQUISITION_STATISTICS_TIME_SERIES);
        extractTimeSeriesData(timeSeries, (NmxRdfModelReadOnly) timeSeriesBundle, meta, timeSeriesStatistics);
      }
      catch (AcquisitionStatisticsRdfException timeSeriesException) {
        Log.warning(this, 9, "Failed to retrieve time series acquisition statistics for data source " + dataSource.getSubject() + " - resetting statistics", timeSeriesException);
        statistics.clear();
        timeSeriesStatistics.clear();

        // but we MUST still recognize that we have reached the stage where we should be initialized so we can stop trying
        return true;
      }
      breakdown.recordStepCompletion("extract stats for " + dataSource);
    }
    // Checks the total load time against one minute.
    breakdown.checkTotalTime(Time.minutesToMillis(1));
    return true;
  }

  boolean isInitialized() {
    return m_isInitialized;
  }

  /**
   * Search the RDF model from the meta data bundle to retrieve the details for a block of acquisition
   * statistics from the data source.
   * @param meta The RDF metadata bundle.
   * @param parent The parent of the metadata.
   * @param type The type of metadata to be found.  This will be a token specifying the
   * type of acquisition statistics to be extracted from the RDF model.
   * @return The part for the specified acquisition statistics found for the specified parent.
   * @throws AcquisitionStatisticsRdfException Thrown if the requested block could not be found.
   */
  private NmxField getPartOfType(NmxRdfModelReadOnly meta, NmxField parent, NmxField type) throws AcquisitionStatisticsRdfException {
    try {
      NmxField part = meta.getPartOfType(parent, type);
      // A part that is absent from the metadata is an error. By contrast, getValue treats an
      // absent value as zero.
      if (part == null) {
        throw new AcquisitionStatisticsRdfException("Could not find part of type " + type + " from " + parent);
      }
      return part;
    }
    catch (RdfException e) {
      throw new AcquisitionStatisticsRdfException("Unable to get part of type " + type + " from " + parent, e);
    }
  }

  private long getValue(NmxField resource, NmxRdfModelReadOnly totalsData, NmxRdfModelReadOnly meta, NmxField type)
      throws AcquisitionStatisticsRdfException {
    NmxField subject = getPartOfType(meta, resource, type);
    NmxField value = totalsData.getValue(subject);
    // A stored counter with no value loads as 0 instead of failing the whole load.
    return value == null ? 0 : value.getNumber();
  }

  private void extractTotalsData(NmxField resource, NmxRdfModelReadOnly totalsData, NmxRdfModelReadOnly meta,
      AcquisitionStatistics statistics) throws AcquisitionStatisticsRdfException {
    statistics.setTotalBytesReceived(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_BYTES_RECIEVED));
    statistics.setTotalDuplicateRetxPacketsReceived(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_DUPLICATE_RETX_RECEIVED));
    statistics.setTotalGaps(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_GAPS));
    statistics.setTotalTimeMissed(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_TIME_MISSED));
    statistics.setTotalPacketsMissed(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_PACKETS_MISSED));
    statistics.setTotalPacketsReceived(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_PACKETS_RECEIVED));
    statistics.setTotalPacketsRetxReRequested(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_RETX_PACKETS_RE_REQUESTED));
    statistics.setTotalRetxPacketsReceived(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_RETX_PACKETS_RECEIVED));
    statistics.setTotalPacketsRetxRequested(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_RETX_PACKETS_REQUESTED));
    statistics.setTotalRetxRequests(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_RETX_REQUESTS));
    statistics.setTotalLatencyNonRetx(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_TOTAL_LATENCY_NON_RETX));
    statistics.setTotalLatencyRetx(getValue(resource, totalsData, meta, PredefinedTokens.NMX_TYPE_TOTAL_LATENCY_RETX));
  }

  private void extractTimeSeriesData(NmxField resource, NmxRdfModelReadOnly timeSeriesData, NmxRdfModelReadOnly meta,
      TimeSeriesAcquisitionStatistics statistics) throws AcquisitionStatisticsRdfException {
    // do the standard totals first
    extractTotalsData(resource, timeSeriesData, meta, statistics);

    // then the time series stuff
    statistics.setTotalBytesTimeSeriesDataReceived(getValue(resource, timeSeriesData, meta,
        PredefinedTokens.NMX_TYPE_TOTAL_DATA_BYTES_RECEIVED));
    statistics.setTotalSamplesReceived(getValue(resource, timeSeriesData, meta, PredefinedTokens.NMX_TYPE_TOTAL_SAMPLES_RECEIVED));
  }

  public void processPacket(NPPacket packet) {
    init();
    if (!isInitialized()) {
      return;
    }

    InstrumentId dataSource = packet.getHeader().getDataSource();
    AcquisitionStatistics allDataStatistics = getTotalStatistics(dataSource);
    // Packets are dropped from all counts until initialization succeeds. This keeps live counts
    // from being added before the stored totals are loaded.
    final long latencyNanos = calculateLatency(packet, Time.nowNanos());
    // A midpoint later than now gives a negative value. It is still added to the statistics below,
    // but the warning is throttled per data source.
    if (latencyNanos < 0) {
      getNegativeLatencyLogger(packet.getHeader().getDataSource())
      .report(this, 373, Log.WARNING, packet + " has arrived with negative latency " + latencyNanos + " ns");
    }

    updateStatistics(allDataStatistics, packet, latencyNanos);
    // A time series packet is counted twice: once in the totals map and again in the time series
    // map.
    if (packet.getBandId().isTimeSeries()) {
      TimeSeriesAcquisitionStatistics timeSeriesStatistics = getTimeSeriesStatistics(dataSource);
      updateStatistics(timeSeriesStatistics, packet, latencyNanos);
      updateTimeSeriesStatistics(timeSeriesStatistics, packet);
    }
  }

  /**
   * Packet latency is measured from the midpoint of the packet to the given time.
   * For packets with only one time stamp, midpoint will be the
   * same as the packet timestamp.
   *
   * @param packet
   *            the packet we wish to calculate latency for
   * @param timeToCalculateLatencyFrom
   *            the time the latency is measured to
   * @return latency
   */
  protected long calculateLatency(final NPPacket packet, long timeToCalculateLatencyFrom) {
    // nanoseconds from epoch
    final long midPoint = packet.getTime() + ((packet.getEndTime() - packet.getTime()) / 2);
    return timeToCalculateLatencyFrom - midPoint; // time from packet mid point to now
  }

  /**
   * Method to update the supplied statistics for <b>all</b> received packets. The statistics supplied should be for ALL packets and not only
   * time series packets. This is because not all packets for a particular data source are necessarily time series.
   *
   * @param statistics
   *          The statistics to be updated.
   * @param packet
   *          The received packet.
   * @param latencyNanos
   *          The latency for the received packet.
   */
  private void updateStatistics(AcquisitionStatistics statistics, NPPacket packet, long latencyNanos) {
    // the following line counts all packets - data, meta data, normal and retx
    statistics.incrementPacketsReceived();
    // Packets and bytes are counted for every packet, meta or not. Latency is recorded only for
    // non-meta bands.
    statistics.incrementTotalBytesReceived(packet.getSize());
    if (packet.isRetx()) {
      // only calculate latency for NON META band Ids.
      if (!packet.getBandId().isMeta()) {
        statistics.updateMaximumLatencyRetx(latencyNanos);
        statistics.updateMinimumLatencyRetx(latencyNanos);
        statistics.incTotalLatencyRetx(latencyNanos);
      }
      // The retransmission count includes meta band packets, even though their latency is skipped.
      statistics.incrementRetxPacketsReceived();
    }
    else {
      // only calculate latency for NON META band Ids.
      if (!packet.getBandId().isMeta()) {
        statistics.updateMaximumLatencyNonRetx(latencyNanos);
        statistics.updateMinimumLatencyNonRetx(latencyNanos);
        statistics.incrementTotalLatencyNonRetx(latencyNanos);
      }
    }
  }

  /**
   * Method to update the supplied statistics for time series records received. This must be a time series packet.
   *
   * @param statistics
   *          The statistics to be updated.
   * @param packet
   *          The received packet.
   */
  private void updateTimeSeriesStatistics(TimeSeriesAcquisitionStatistics statistics, NPPacket packet) {
    // get the time series stuff from the packet
    List<Payload> payloads = packet.getPayloads();
    for (Payload payload : payloads) {
      // Every payload of a time series band is expected to be a TimeSeriesPayload, otherwise this
      // cast throws.
      TimeSeriesPayload timeSeries = (TimeSeriesPayload) payload;

      statistics.incrementBytesTimeSeriesDataReceived(timeSeries.getDataSize());
      statistics.incrementTotalSamplesReceived(timeSeries.getNumSamples());
    }
  }

  @Override
  protected boolean isNotificationNeeded(NotificationType notificationType) {
    // we need to listen for only the following events
    return notificationType == NotificationType.GAP_CREATED || notificationType == NotificationType.DUPLICATE_RETX_PACKETS_RECEIVED
        || notificationType == NotificationType.DATA_SOURCE_DELETED;
  }

  @Override
  protected void deletedDataSourceNotify(InstrumentId dataSource) {
    synchronized (m_mutex) {
      // Removes both maps' entries for the source. A later packet from it starts again at zero.
      getAllTimeSeriesStatistics().remove(dataSource);
      getAllTotalsStatistics().remove(dataSource);
    }
  }

  @Override
  protected void gapCreatedNotify(BandId bandId, GapRange gap) {
    // A gap expecting no packets is ignored entirely. It adds neither missed time nor a gap count.
    if (gap.getExpectedNumPackets() <= 0) {
      return;
    }

    AcquisitionStatistics statistics = getTotalStatistics(bandId.getDataSource());
    statistics.incrementPacketsMissed(gap.getExpectedNumPackets());
    // Missed time is the gap's end minus its start, in the same units as the gap times.
    statistics.incrementTimeMissed(gap.getEndTime() - gap.getStartTime());
    statistics.incrementGaps(1);

    if (bandId.isTimeSeries()) {
      TimeSeriesAcquisitionStatistics timeSeriesAcquisitionStatistics = getTimeSeriesStatistics(bandId.getDataSource());
      timeSeriesAcquisitionStatistics.incrementPacketsMissed(gap.getExpectedNumPackets());
      timeSeriesAcquisitionStatistics.incrementTimeMissed(gap.getEndTime() - gap.getStartTime());
      timeSeriesAcquisitionStatistics.incrementGaps(1);
    }
  }

  @Override
  protected void duplicateRetxPacketReceivedNotify(BandId bandId) {
    AcquisitionStatistics statistics = getTotalStatistics(bandId.getDataSource());
    statistics.incrementDuplicateRetxPacketsReceived(1);

    if (bandId.isTimeSeries()) {
      TimeSeriesAcquisitionStatistics timeSeriesAcquisitionStatistics = getTimeSeriesStatistics(bandId.getDataSource());
      timeSeriesAcquisitionStatistics.incrementDuplicateRetxPacketsReceived(1);
    }
  }

  public void resetMinMaxLatencies() {
    synchronized (m_mutex) {
      Map<InstrumentId, AcquisitionStatistics> totals = getAllTotalsStatistics();
      for (AcquisitionStatistics statistics : totals.values()) {
        statistics.resetMinMaxLatencies();
      }
    }
  }

  public void resetStatistics() {
    synchronized (m_mutex) {
      Map<InstrumentId, AcquisitionStatistics> totals = getAllTotalsStatistics();
      for (AcquisitionStatistics statistics : totals.values()) {
        statistics.clear();
      }

      Map<InstrumentId, TimeSeriesAcquisitionStatistics> timeSeriesStatistics = getAllTimeSeriesStatistics();
      for (Iterator<TimeSeriesAcquisitionStatistics> it = timeSeriesStatistics.values().iterator(); it.hasNext();) {
        AcquisitionStatistics statistics = (AcquisitionStatistics) it.next();
        statistics.clear();
      }
    }
  }

  public void processDataRequest(DataRequest request) {
    init();
    if (!isInitialized()) {
      return;
    }

    BandId bandId = request.getBandId();
    // The sequence range is inclusive. For example, start 10 and end 14 request 5 packets.
    long numberPacketsRequested = request.getEndSeqNo() - request.getStartSeqNo() + 1;
    // A request ending at Integer.MAX_VALUE still counts as one request but adds no packets.
    if (request.getEndSeqNo() == Integer.MAX_VALUE) {
      numberPacketsRequested = 0;
    }

    AcquisitionStatistics statistics = getTotalStatistics(bandId.getDataSource());
    statistics.incrementRetxRequests(1);
    statistics.incrementTotalPacketsRetxRequested(numberPacketsRequested);
    // A non-immediate request is counted both as requested and as re-requested.
    if (!request.isImmediate()) {
      statistics.incrementPacketsRetxReRequested(numberPacketsRequested);
    }
    if (bandId.isTimeSeries()) {
      TimeSeriesAcquisitionStatistics timeSeriesStatistics = getTimeSeriesStatistics(bandId.getDataSource());
      timeSeriesStatistics.incrementRetxRequests(1);
      timeSeriesStatistics.incrementTotalPacketsRetxRequested(numberPacketsRequested);
      if (!request.isImmediate()) {
        timeSeriesStatistics.incrementPacketsRetxReRequested(numberPacketsRequested);
      }
    }
  }

  /**
   * Creates one throttle per data source the first time that source shows negative latency, so a
   * noisy source cannot silence warnings for the others.
   */
  private LogMessageThrottle getNegativeLatencyLogger(InstrumentId id) {
    synchronized (m_negativeLatencyLoggers) {
      if (!m_negativeLatencyLoggers.containsKey(id)) {
        m_negativeLatencyLoggers.put(id, new LogMessageThrottle(INTERVAL_LOG_NEGATIVE_LATENCY_MS));
      }
      return m_negativeLatencyLoggers.get(id);
    }
  }

  /**
   * Helper class thrown if something goes wrong when extracting requested
   * acquisition statistics from the RDF metadata packet.
   */
  static class AcquisitionStatisticsRdfException extends Exception {
    AcquisitionStatisticsRdfException(String message) {
      super(message);
    }

    AcquisitionStatisticsRdfException(String message, Throwable cause) {
      super(message, cause);
    }

    AcquisitionStatisticsRdfException(Throwable cause) {
      super(cause);
    }
  }
}
