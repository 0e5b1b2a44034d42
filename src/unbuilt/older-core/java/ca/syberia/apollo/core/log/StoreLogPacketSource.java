/*
 * An error log that drops entries whose severity is below the verbosity and queues the rest on a
 * background consumer. The consumer writes each entry to the store as a packet. Every accepted
 * entry is also passed to a chained secondary log, and the text that log returns goes back to the
 * caller. The consumer adds metadata packets through a MetadataSequencer and continues sequence
 * numbers from the newest stored log packet. Entries of severity 4 or 5 also raise an alert. close
 * drains the queue, stops the consumer, then closes the secondary log.
 */
package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.LogEntry;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractInternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketProcessor;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ErrorLog;
import ca.syberia.util.Log;

public class StoreLogPacketSource extends AbstractInternalPacketSource
    implements ErrorLog, PacketProcessor {

  /**
   * Ordered so that index equals severity, from 0 for debug to 5 for fatal.
   */
  public final static NmxField[] SEVERITY_VALUE_URIS = {
      PredefinedTokens.NMX_LOG_SEVERITY_DEBUG,
      PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE,
      PredefinedTokens.NMX_LOG_SEVERITY_INFO,
      PredefinedTokens.NMX_LOG_SEVERITY_WARNING,
      PredefinedTokens.NMX_LOG_SEVERITY_ERROR,
      PredefinedTokens.NMX_LOG_SEVERITY_FATAL
  };


  protected final ErrorLog m_secondaryLog;
  private final LogToStore m_logToStoreThread;
  /**
   * Entries with a severity below this are dropped. 0 keeps all six levels, 5 keeps only fatal.
   */
  private int m_verbosity = 0; // default is to store debugs to disc

  /**
   * set the secondary log to which messages are "chained" after they've been
   * "handled" by this log
   */
  public StoreLogPacketSource(ErrorLog chainToLog, int logVerbosity) {
    if (chainToLog == null) {
      throw new IllegalArgumentException("chainToLog must not be null");
    }
    m_secondaryLog = chainToLog;
    // Verbosity is set before the consumer exists, and the consumer is created and started last.
    setVerbosity(logVerbosity);
    m_logToStoreThread = new LogToStore();
    getLogToStoreThread().start();

  }


  /**
   * report a log entry
   */
  public synchronized String report(Object obj, int errNum, int severity, String message) {
    // Validation comes before the verbosity check, so a severity of 6 throws even when it would
    // have been filtered out.
    validateSeverity(severity);
    // check if verbosity permits
    if (severity >= m_verbosity) {
      return logIt(System.currentTimeMillis(), getClassName(obj), errNum, severity, message);
    }
    return null;
  }

  /**
   * report a log entry
   */
  public synchronized String report(String name, int errNum, int severity, String message) {
    validateSeverity(severity);
    if (severity >= m_verbosity) {
      return logIt(System.currentTimeMillis(), name, errNum, severity, message);
    }
    return null;
  }

  /**
   * report a log entry
   */
  public synchronized String report(
      int severity, long time, String source, String message) {
    validateSeverity(severity);
    if (severity >= m_verbosity) {
      // This overload has no error number, so -1 is logged.
      return logIt(time, source, -1, severity, message);
    }
    return null;
  }

  private void validateSeverity(int severity) {
    if (severity < 0 || severity > 5) {
      throw new IndexOutOfBoundsException(
          "illegal log severity: " + severity);
    }
  }

  /**
   * report a log entry
   */
  public String report(
      int severity, int errNum, long time, String source, String message) {
    validateSeverity(severity);
    if (severity >= m_verbosity) {
      return logIt(time, source, errNum, severity, message);
    }
    return null;
  }

  public BandId getMetaBandId() {
    return new BandId(DataSource.get(), PredefinedTokens.BAND_LOG_APOLLO);
  }

  public void setVerbosity(int verbosity) {
    // Uses the same 0 to 5 range as severity, which also keeps the index into Log.verbosityName in
    // bounds.
    if (verbosity < 0 || verbosity > 5) {
      throw new IndexOutOfBoundsException("Invalid log verbosity setting");
    }
    // Only a real change is reported, as errNum 1 at severity 2. Setting the same value again logs
    // nothing.
    if (m_verbosity != verbosity) {
      m_verbosity = verbosity;
      Log.report(this, 1, 2, "Log verbosity set to " + Log.verbosityName[m_verbosity]);
    }
  }

  public void close() {
    // Waits at most 50 rounds of 500 ms, about 25 seconds, for the queue to drain. An interrupt
    // ends the wait and is kept, and the consumer is stopped afterwards even if entries remain.
    int timesToTry = 0;
    while (getLogToStoreThread().entriesOnQueue() && timesToTry++ < 50) {
      // spin wait for the the log thread to finish and pick up any entries posted
      try {
        if (Log.isDebug()) Log.debug(
            this, 20, "Trying to close log: " + getLogToStoreThread().queueSize() + " message left.");
        Thread.sleep(500);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    // Stops the consumer even if entries are still queued after the wait, then closes the chained
    // log.
    getLogToStoreThread().stop();

    getSecondaryLog().close();
  }


  /**
   * remove the package(s), keep only the class name
   */
  protected String getClassName(Object obj) {
    // For example, "a.b.Foo" gives "Foo", and a name without a dot is returned unchanged. A null
    // obj throws here.
    String className = obj.getClass().getName();
    int delimeterIndex = className.lastIndexOf('.');
    if (delimeterIndex != -1) {
      return className.substring(delimeterIndex + 1);
    }
    else
      return className;
  }

  protected void fail(Exception e) {

    System.err.println("Couldn't write out log file: " + e);
    e.printStackTrace();
  }

  protected String logIt(final long time,
                         final String className, final int errNum, final int severity, final String message) {

    try {
      // The thread name is captured on the reporting thread, because the packet is written later
      // on the consumer thread.
      String threadName = Thread.currentThread().getName();
      LogEntry logEntry = new LogEntry(errNum, message, severity, className, threadName, time);
      getLogToStoreThread().put(logEntry);
      // The secondary log formats the text that is returned. Severities 4 and 5 are also echoed to
      // stderr.
      String msg = getSecondaryLog().report(severity, errNum, time, className, message);
      if (severity >= 4) {
        System.err.println(msg);
      }
      return msg;
    }
    catch (Exception e) {
      // Any failure is printed, and the caller gets null instead of an exception.
      fail(e);
    }
    return null;
  }

  protected ErrorLog getSecondaryLog() {
    return m_secondaryLog;
  }

  public int getVerbosity() {
    return m_verbosity;
  }

  private LogToStore getLogToStoreThread() {
    return m_logToStoreThread;
  }

  // an inner class
  protected class LogToStore extends BufferedConsumer {
    private final MetadataSequencer m_metadataSequencer;
    /**
     * Passed to the MetadataSequencer as its frequency.
     */
    private static final int META_FREQUENCY = 1000;

    protected LogToStore() {
      super("LogToStore");
      // Runs before the sequencer is built, so the stored sequence is restored before any packet
      // can be numbered.
      initializeSequenceNumber();
      m_metadataSequencer = new MetadataSequencer(StoreLogPacketSource.this, StoreLogPacketSource.this,
        new LogApolloMetadataGenerator(DataSource.get()), META_FREQUENCY);

    }

    public void put(LogEntry logEntry) {
      append(logEntry);
    }

    public boolean entriesOnQueue() {
      if (getQsize() > 0) {
        return true;
      }
      return false;
    }

    public int queueSize() {
      return getQsize();
    }

    void processMetaPacket() {
      getMetaSequencer().process();
    }

    MetadataSequencer getMetaSequencer() {
      return m_metadataSequencer;
    }

    private int m_sequenceNumber = -1;

    protected int getNextSeqNum() {
      if (m_sequenceNumber < 0) {
        //someone is attempting to call us before initialize sequence number is called, just start from zero
        m_sequenceNumber = 0;
      }
      // Increments before returning, so after a stored packet numbered 41 the next is 42, and with
      // an empty store the first is 1. At Integer.MAX_VALUE it wraps to 0.
      if (m_sequenceNumber < Integer.MAX_VALUE) {
        m_sequenceNumber++;
      }
      else {
        m_sequenceNumber = 0;
      }
      return m_sequenceNumber;
    }

    /**
     * get the sequence number of the most recent packet from the band we are currently going to write to.
     * This will ensure before any new packet can be written, the sequence numbers are initialized from it.
     */
    private synchronized void initializeSequenceNumber() {
      try {
        // No stored packet and a failed lookup both restart numbering at 0.
        NPPacket packet = DefaultStoreFinder.get().getMostRecentPacket(new BandId(DataSource.get(), PredefinedTokens.BAND_LOG_APOLLO));
        if (packet == null) {
          m_sequenceNumber = 0;
        }
        else {
          m_sequenceNumber = packet.getSeqNo();
        }
      }
      catch (Exception e) {
        m_sequenceNumber = 0;
      }
    }

    public void process(Object object) {
      // While reporting is disabled, dequeued entries are discarded without being written.
      if (isReportingEnabled()) {
        LogEntry logEntry = (LogEntry) object;
        if (logEntry == null) return;
        // Metadata is handled before the entry packet, so the meta sequence number stamped on it
        // below is current.
        processMetaPacket();
        try {
          processPacket(logEntry.getPacket(getNextSeqNum(), getMetaSequencer().getSeqNo(), DataSource.get()));
          // Counts this entry toward the sequencer's metadata frequency.
          getMetaSequencer().incrementFrequencyCounter();
          if (isAlert(logEntry)) {
            AlertPacketSource.instance().alert(logEntry);
          }
        } catch (Exception e) {
          try {
            // The failure goes to the secondary log and not to this one, since reporting here
            // would queue another entry on this same consumer.
            m_secondaryLog.report(this, 10, 4,
                Log.appendStackTrace("Problem writing Log entry to the Store: ", e));
          }
          catch (Exception e2) {
            fail(e2);
          }
        }
      }
    }

    boolean isAlert(LogEntry logEntry) {
      // 4 and 5 are error and fatal in the SEVERITY_VALUE_URIS order.
      return logEntry.getSeverity() == 4 || logEntry.getSeverity() == 5;
    }
  }
}
