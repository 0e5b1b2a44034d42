/*
 * Takes log-band packets off the packet stream and writes each one as a log record, using a
 * background consumer thread and one logger per band. Log metadata bands are dropped, and all
 * other packets pass through unchanged. filter hands log packets to LogPacketFilterThread through
 * put. Its process method then finds or lazily creates a PacketLogger for the band and registers
 * new loggers with LogControl. The thread starts when the service locator calls init after
 * registration. close calls stop, and the consumer's close and completed hooks close every logger.
 */
package ca.syberia.apollo.core.acq.filter;

import ca.syberia.apollo.core.log.LogControl;
import ca.syberia.apollo.core.log.LogDestinationFactoryImpl;
import ca.syberia.apollo.core.log.LogServiceFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.RdfModel;
import ca.syberia.util.Bytes;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Service;
import ca.syberia.util.Time;
import ca.syberia.util.consumer.MemoryBufferedConsumer;
import ca.syberia.util.logging.FastThreadedAppLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Log packet filter converts logs packets to text and writes them to files.
 * Each new instrument/band makes a new log file.
 *
 */
public class LogPacketFilter extends AbstractNpPacketFilter {

  /**
   * Maps a log entry's severity token to the Log level passed to report; getSeverity turns tokens
   * missing from this map into Log.UNKNOWN.
   */
  static final Map<NmxField, Integer> SEVERITY_VALUE_URIS = new HashMap<NmxField, Integer>();
  static {
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, Log.DEBUG);
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, Log.VERBOSE);
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_INFO, Log.INFO);
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_WARNING, Log.WARNING);
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_ERROR, Log.ERROR);
    SEVERITY_VALUE_URIS.put(PredefinedTokens.NMX_LOG_SEVERITY_FATAL, Log.FATAL);
  }
  /**
   * Bands whose packets filter drops without logging, matched on the band name rather than the
   * whole BandId.
   */
  private static final Set<NmxField> LOG_META_BANDS = new HashSet<NmxField>(3);
  static {
    LOG_META_BANDS.add(PredefinedTokens.BAND_LOG_APOLLO_META);
    LOG_META_BANDS.add(PredefinedTokens.BAND_LOG_ARM_META);
    LOG_META_BANDS.add(PredefinedTokens.BAND_LOG_DSP_META);
  }

  /**
   * Size limit in bytes given to each PacketLogger's FastThreadedAppLog.
   */
  static final long MAX_FILE_SIZE = Bytes.megabytesToBytes(5);
  private final LogPacketFilterThread m_thread;
  
  /**
   * Registering for init defers starting the consumer thread until the service locator calls init
   * on it.
   */
  public LogPacketFilter(LogControl logControl) {
    m_thread = new LogPacketFilterThread(logControl);
    GlobalServiceLocator.registerServiceForInit(m_thread);
  }
  
  public void close(){
    m_thread.stop();
  }
  
  void waitForDone() throws InterruptedException{
    m_thread.waitForDone();
  }

  @Override
  public NPPacket filter(NPPacket packet) {
    BandId bandId = packet.getBandId();
    // Log packets are queued for the background thread and taken out of the stream, so later
    // filters in a chain never see them.
    if(bandId.isLog()){
      m_thread.put(packet);
      return null;
    }
    else if(LOG_META_BANDS.contains(bandId.getBandName())){
      return null;
    }
    return packet;
  }

  @Override
  public String getDescription() {
    return "Log Packets to File";
  }
  
  /**
   * Joins the data source with a band suffix; for example, a DSP log band from source X gives
   * "X_dsp", and any other band name gets "unknown".
   */
  static String getLogFileName(BandId id) {
    String suffix;
    if (id.getBandName().equals(PredefinedTokens.BAND_LOG_ARM)) {
      suffix = "arm";
    }
    else if (id.getBandName().equals(PredefinedTokens.BAND_LOG_DSP)) {
      suffix = "dsp";
    }
    else if (id.getBandName().equals(PredefinedTokens.BAND_LOG_APOLLO)) {
      suffix = "apollo";
    }
    else {
      suffix = "unknown";
    }
    return id.getDataSource().toString() + '_' + suffix;
  }

  private static class LogPacketFilterThread extends MemoryBufferedConsumer<NPPacket> implements Service {
    /**
     * Loggers keyed by BandId, created lazily in getLog and closed in closeLogs; creation and
     * iteration both lock on this map.
     */
    private final Map<BandId, PacketLogger> m_logs = new HashMap<BandId, PacketLogger>();
    private final LogControl m_logControl;
    
    public LogPacketFilterThread(LogControl logControl) {
      super(LogPacketFilter.class.getSimpleName());
      m_logControl = logControl;
    }

    @Override
    public String getServiceName() {
      return LogPacketFilter.class.getSimpleName();
    }
    
    /**
     * Starting the consumer here is what lets process begin receiving the packets given to put.
     */
    @Override
    public void init(){
      start();
    }
    
    @Override
    public void initAfterSystemStartupComplete(){
      // nothing to do
    }

    /**
     * Runs on the thread calling filter; the packet reaches process later, on the consumer thread.
     */
    public void put(NPPacket packet) {
      append(packet);
    }
    
    /**
     * Closes every band logger after the consumer's own close step.
     */
    @Override
    protected void close(){
      super.close();
      closeLogs();
    }
    
    /**
     * Closes every band logger after the consumer's own completion step.
     */
    @Override
    protected void completed(){
      super.completed();
      closeLogs();
    }
    
    private void closeLogs(){
      synchronized(m_logs){
        for(PacketLogger log : m_logs.values()){
          log.close();
        }
      }
    }

    /**
     * Runs on the consumer thread; a null logger means creation failed, and the packet is skipped
     * without being logged.
     */
    @Override
    protected void process(NPPacket packet) {
      BandId bandId = packet.getBandId();
      PacketLogger log = getLog(bandId);
      if(log != null){
        log.log(packet);
      }
    }
    
    /**
     * An unlocked lookup comes first; on a miss a logger is created inside the lock, using
     * NoThreadNamePacketLogger for ARM and DSP bands. Only a logger that filled an empty slot is
     * added to LogControl. An IOException logs a warning and returns null, so this packet is
     * skipped and the band's next packet tries again.
     */
    private PacketLogger getLog(BandId bandId){
      PacketLogger log = m_logs.get(bandId);
      if(log == null){
        synchronized(m_logs){
          try {
            if(bandId.getBandName().equals(PredefinedTokens.BAND_LOG_ARM) ||
               bandId.getBandName().equals(PredefinedTokens.BAND_LOG_DSP)){
              log = new NoThreadNamePacketLogger(bandId);
            }
            else {
              log = new PacketLogger(bandId);              
            }
            PacketLogger existing = m_logs.put(bandId, log);
            if(existing == null){
              m_logControl.addManagedLog(log);
            }
            else {
              log = existing;
            }
          }
          catch(IOException exception) {
            Log.warning(this, 1, "Could not create logger for " + bandId);
          }
        }
      }
      return log;
    }
  }

  /**
   * Writes one band's entries through FastThreadedAppLog; m_thread holds the source name for the
   * entry being reported, returned by getSource.
   */
  private static class PacketLogger extends FastThreadedAppLog {
    private static final String MESSAGE_NONE = "No Message";
    private static final String CLASS_UNKNOWN = "UnknownClass";
    private final String m_name;
    private final LogResources m_resources;
    private String m_thread;
    
    /**
     * Chooses the resource fields by band: ARM bands on instrument models 14 or 15 use the ARM
     * fields, other ARM bands use the digitizer ARM fields, and DSP and Apollo bands use their
     * own. Any other band throws IllegalArgumentException.
     */
    PacketLogger(BandId id) throws IOException{
      super(LogServiceFinder.get().getLogDirectory(), LogPacketFilter.getLogFileName(id), Log.DEBUG, MAX_FILE_SIZE);
      setMirrorToScreen(LogDestinationFactoryImpl.DEFAULT_MIRROR_TO_SCREEN);
      m_name = LogPacketFilter.getLogFileName(id);
      Log.debug(this, 263, "Created " + m_name);
      NmxField bandName = id.getBandName();
      InstrumentId instrumentId = id.getDataSource();
      if(bandName.equals(PredefinedTokens.BAND_LOG_ARM)){
        if(instrumentId.isModel(14) || instrumentId.isModel(15)){
          m_resources = createLibraArmLogResources(instrumentId);          
        }
        else {
          m_resources = createDigitizerArmLogResources(instrumentId);
        }
      }
      else if(bandName.equals(PredefinedTokens.BAND_LOG_DSP)){
        m_resources = createDspLogResources(instrumentId);
      }
      else if(bandName.equals(PredefinedTokens.BAND_LOG_APOLLO)){
        m_resources = createApolloLogResources(instrumentId);
      }
      else {
        throw new IllegalArgumentException("Unknown log band: " + id);
      }
    }
    
    /**
     * The triples are read outside the lock; only setting m_thread and calling report are done
     * together under it.
     */
    void log(NPPacket packet){
      RdfModel tripleStore = packet.getTriples(new LightWeightTriplesBundle());
      synchronized(this){ // ensures for a particular band the thread variable is set properly
        m_thread = getThread(tripleStore);
        // The packet time is in nanoseconds and is converted to milliseconds for the record.
        report(getSeverity(tripleStore), getNumber(tripleStore), Time.nanosToMillis(packet.getTime()), getClassname(tripleStore), getMessage(tripleStore));        
      }
    }
    
    @Override
    protected String getSource() {
      return m_thread;
    }
    

    /**
     * A missing severity, or a token absent from SEVERITY_VALUE_URIS, gives Log.UNKNOWN.
     */
    private int getSeverity(RdfModel tripleStore) {
      NmxField field = tripleStore.getValue(m_resources.getSeverity());
      if (field == null) {
        return Log.UNKNOWN;
      }

      Integer severity = SEVERITY_VALUE_URIS.get(field);
      return severity == null ? Log.UNKNOWN : severity;
    }
   
    /**
     * Numeric fields use intValue and others are parsed as decimal text: "42" gives 42, "abc"
     * gives 0, and a missing field also gives 0.
     */
    private int getNumber(RdfModel tripleStore){
      NmxField value = tripleStore.getValue(m_resources.getNumber());
      if(value == null) return 0;
      if(value.isNumber()){
        return ((NmxNumber)value).intValue();
      }
      else {
        try {
          return Integer.parseInt(value.toString());
        }
        catch (NumberFormatException e) {
          return 0;
        }
      }
    }
   
    /**
     * A missing class name gives UnknownClass.
     */
    private String getClassname(RdfModel tripleStore){
      NmxField value = tripleStore.getValue(m_resources.getClassname());
      return value == null?CLASS_UNKNOWN:value.toString();
    }
   
    /**
     * Falls back to the log file name when the entry has no thread field; NoThreadNamePacketLogger
     * overrides this.
     */
    protected String getThread(RdfModel tripleStore){
      NmxField value = tripleStore.getValue(m_resources.getThread());
      return value == null?m_name:value.toString();
    }
   
    /**
     * A missing message gives "No Message".
     */
    private String getMessage(RdfModel tripleStore){
      NmxField value = tripleStore.getValue(m_resources.getMessage());
      return value == null?MESSAGE_NONE:value.toString();
    }

    protected String getName() {
      return m_name;
    }
    
    private LogResources createDigitizerArmLogResources(InstrumentId instrumentId){
      return new LogResources(instrumentId,
             PredefinedTokens.RESOURCE_DIGITIZER_ARM_LOG_ENTRY_SEVERITY,
             PredefinedTokens.RESOURCE_DIGITIZER_ARM_LOG_ENTRY_NUMBER,
             PredefinedTokens.RESOURCE_DIGITIZER_ARM_LOG_ENTRY_THREAD,
             PredefinedTokens.RESOURCE_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME,
             PredefinedTokens.RESOURCE_DIGITIZER_ARM_LOG_ENTRY_MESSAGE);
    }
    
    private LogResources createLibraArmLogResources(InstrumentId instrumentId) {
      return new LogResources(instrumentId,
              PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_SEVERITY,
              PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_NUMBER,
              PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_THREAD,
              PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_CLASSNAME,
              PredefinedTokens.RESOURCE_ARM_LOG_ENTRY_MESSAGE);
    }
    
    private LogResources createDspLogResources(InstrumentId instrumentId){
      return new LogResources(instrumentId,
             PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY,
             PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER,
             PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD,
             PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME,
             PredefinedTokens.RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE);
    }
    
    private LogResources createApolloLogResources(InstrumentId instrumentId){
      return new LogResources(instrumentId,
             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY,
             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER,
             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD,
             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME,
             PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE);

    }
  }
  
  /**
   * Used for ARM and DSP bands: it always reports the log file name as the source and ignores any
   * thread field in the entry.
   */
  private static class NoThreadNamePacketLogger extends PacketLogger {
    NoThreadNamePacketLogger(BandId id) throws IOException {
      super(id);
    }

    @Override
    protected String getThread(RdfModel tripleStore) {
      return getName();
    }
  }
  
  /**
   * Holds the five entry fields, each prefixed with the instrument id; it is built once per logger
   * in the PacketLogger constructor.
   */
  private static class LogResources {
    private final NmxField m_severity;
    private final NmxField m_number;
    private final NmxField m_thread;
    private final NmxField m_classname;
    private final NmxField m_message;
    public LogResources(InstrumentId instrumentId, NmxField severityField, NmxField numberField, NmxField threadField, NmxField classnameField, NmxField messageField){
      m_severity = NmxFieldFactory.makePrefixedField(instrumentId, severityField);
      m_number = NmxFieldFactory.makePrefixedField(instrumentId, numberField);
      m_thread = NmxFieldFactory.makePrefixedField(instrumentId, threadField);
      m_classname = NmxFieldFactory.makePrefixedField(instrumentId, classnameField);
      m_message = NmxFieldFactory.makePrefixedField(instrumentId, messageField);
    }
    public NmxField getSeverity() {
      return m_severity;
    }
    public NmxField getNumber() {
      return m_number;
    }
    public NmxField getThread() {
      return m_thread;
    }
    public NmxField getClassname() {
      return m_classname;
    }
    public NmxField getMessage() {
      return m_message;
    }   
  }
}
