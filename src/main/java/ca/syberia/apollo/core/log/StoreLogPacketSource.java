package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.alert.LogEntry;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractInternalPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PacketProcessor;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.meta.MetadataSequencer;
import ca.syberia.apollo.core.meta.MetadataSequencerImpl;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ErrorLog;
import ca.syberia.util.Log;

/**
 * Responsible for logging warnings and errors to the Metabands (store) as well
 * as passing through to the File Log. It implements the ErrorLog interface
 * which is shared with the File log and its sources.
 * 
 * Generates alerts based on log severity.
 * 
 */
public class StoreLogPacketSource extends AbstractInternalPacketSource implements
        ErrorLog, PacketProcessor {
    /**
     * Mapping of log severity to URI for use by LogApolloMetadataGenerator
     */
     public final static NmxField[] SEVERITY_VALUE_URIS = new NmxField[] {
            PredefinedTokens.NMX_LOG_SEVERITY_DEBUG,
            PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE,
            PredefinedTokens.NMX_LOG_SEVERITY_INFO,
            PredefinedTokens.NMX_LOG_SEVERITY_WARNING,
            PredefinedTokens.NMX_LOG_SEVERITY_ERROR,
            PredefinedTokens.NMX_LOG_SEVERITY_FATAL };

    /**
     * The next log file in the chain, the log entries are forwarded there after
     * processing
     */
    protected final ErrorLog m_secondaryLog;
    /**
     * Created and started in the constructor; stopped by close().
     */
    private final LogToStore m_logToStoreThread;
    private int m_verbosity = 0;

    /**
     * Standard constructor, note the use of chainToLog which makes this log the
     * front of a FileLog
     * 
     * @param chainToLog
     *            the log destination this StoreLog sends its output to after
     *            processing
     * @param logVerbosity
     *            the verbosity to set inside the constructor
     */
    public StoreLogPacketSource(ErrorLog chainToLog, int logVerbosity) {
        // Null is rejected because every passing entry is forwarded to it and close() closes it.
        if (chainToLog == null) {
            throw new IllegalArgumentException("chainToLog must not be null");
        }
        m_secondaryLog = chainToLog;
        // m_secondaryLog is assigned first because a subclass override of setVerbosity, as in the
        // factory, may use getSecondaryLog() during construction.
        setVerbosity(logVerbosity);
        m_logToStoreThread = new LogToStore();
        getLogToStoreThread().start();
    }

    /**
     * This method is the ErrorLog interface implementation of log reporting.
     * Forwards all filter-passing entries to logIt()
     * 
     * @param obj
     *            the calling object, typically will be the specific instance
     *            calling the log
     * @param errNum
     *            the error number of the entry
     * @param severity
     *            must be one of the standard severities
     * @param message
     *            the text of the log message or alert
     * @return the formatted log message, returns null if the entry is blocked
     *         by its verbosity
     * @throws IndexOutOfBoundsException
     *             if an illegal value for 'severity' is entered
     * @see ErrorLog
     */
    @Override
    public synchronized String report(Object obj, int errNum, int severity,
            String message) {
        // Checked before filtering, so an out-of-range severity throws even if it would be
        // filtered out.
        validateSeverity(severity);

        // With verbosity 3, severities 3, 4 and 5 pass, and 0 to 2 return null.
        if (severity >= m_verbosity) {
            return logIt(System.currentTimeMillis(), getClassName(obj), errNum,
                    severity, message);
        }

        return null;
    }

    /**
     * This method is the ErrorLog interface implementation of log reporting.
     * Forwards all filter-passing entries to logIt()
     * 
     * @param name
     *            A short name for the log entry
     * @param errNum
     *            the error number of the entry
     * @param severity
     *            must be one of the standard severities
     * @param message
     *            the text of the log message
     * @return the formatted log message, or null if blocked by its verbosity
     * @throws IndexOutOfBoundsException
     *             if an illegal argument is entered
     * @see ErrorLog
     */
    @Override
    public synchronized String report(String name, int errNum, int severity,
            String message) {
        validateSeverity(severity);

        if (severity >= m_verbosity) {
            return logIt(System.currentTimeMillis(), name, errNum, severity,
                    message);
        }

        return null;
    }

    /**
     * This method is the ErrorLog interface implementation of log reporting.
     * Forwards all filter-passing entries to logIt()
     * 
     * @param severity
     *            must be one of the standard severities
     * @param time
     *            the time the event occurred
     * @param source
     *            the instance originating the log entry
     * @param message
     *            the message text
     * @return the formatted log message, or null if blocked by its verbosity
     * @throws IndexOutOfBoundsException
     *             if an illegal argument is entered
     * @see ErrorLog
     */
    @Override
    public synchronized String report(int severity, long time, String source,
            String message) {
        validateSeverity(severity);

        if (severity >= m_verbosity) {
            // This overload has no error number, so -1 is used.
            return logIt(time, source, -1, severity, message);
        }

        return null;
    }

    private void validateSeverity(int severity) {
        // 0 to 5, matching the indices of SEVERITY_VALUE_URIS.
        if (severity < 0 || severity > 5) {
            throw new IndexOutOfBoundsException("illegal log severity: "
                    + severity);
        }
    }
    /**
     * This method is the ErrorLog interface implementation of log reporting.
     * Forwards all filter-passing entries to logIt()
     * 
     * @param severity
     *            must be one of the standard severities
     * @param errNum
     *            The log error number
     * @param time
     *            the time the event occurred
     * @param source
     *            the instance originating the log entry
     * @param message
     *            the message text
     * @return the formatted log message, or null if blocked by its verbosity
     * @throws IndexOutOfBoundsException
     *             if an illegal argument is entered
     * @see ErrorLog  
     */
    @Override
    public String report(int severity, int errNum, long time, String source,
            String message) {
        validateSeverity(severity);

        if (severity >= m_verbosity) {
            return logIt(time, source, errNum, severity, message);
        }

        return null;
    }

    /**
     * The band that the log packets are written to.
     */
    public BandId getBandId() {
        return BandId.get(DataSource.get(), PredefinedTokens.BAND_LOG_APOLLO);
    }

    /**
     * The LogApolloMetadataGenerator needs to set the band id of the
     * MetadataSequencer that it encapsulates.
     */
    @Override
    public BandId getMetaBandId() {
        // Same band that initializeSequenceNumber reads the last sequence number from.
        return BandId.get(DataSource.get(), PredefinedTokens.BAND_LOG_APOLLO);
    }

    /**
     * Sets the StoreLog's minimum output level. Only log messages with a
     * verbosity setting >= the values set here will be logged. The verbosity
     * descriptors are...
     * 
     * 0 : debug and larger (all messages) 1 : verbose and larger 2 : info and
     * larger 3 : warning and larger 4 : error and larger 5 : fatal and larger
     * 
     * If an illegal log verbosity is passed an exception is thrown.
     * 
     * @param verbosity
     *            minimum output verbosity
     */
    @Override
    public void setVerbosity(int verbosity) {
        // An out-of-range value throws and leaves the current verbosity unchanged.
        if (verbosity >= 0
                && verbosity <= 5) {
            // Only a real change is announced. The value indexes Log.verbosityName, which the
            // range check keeps within 0 to 5.
            if (m_verbosity != verbosity) {
                m_verbosity = verbosity;

                Log.report(this, 1, 2, "Log verbosity set to "
                        + Log.verbosityName[m_verbosity]);
            }
        } else {
            throw new IndexOutOfBoundsException(
                    "Invalid log verbosity setting");
        }
    }

    /**
     * Attempts to close the log, then shuts down the LogToStore thread. Waits
     * for a maximum of 25 seconds for the log thread. If log messages still
     * remain then they are lost.
     */
    @Override
    public void close() {
        // At most 50 waits of 500 ms each, which gives the 25 seconds.
        int timesToTry = 0;

        // Post-increment, so the loop ends when the queue is empty or after the 50th sleep.
        while (getLogToStoreThread().entriesOnQueue() && timesToTry++ < 50) {
            try {
                if (Log.isDebug()) {
                    Log.debug(this, 20,
                            "Trying to close log: "
                                    + getLogToStoreThread().queueSize()
                                    + " message left.");
                }

                // An interrupt ends the wait and is kept on the calling thread.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // The thread is stopped before the secondary log is closed, because process() reports
        // store failures to the secondary log.
        getLogToStoreThread().stop();
        getSecondaryLog().close();
    }

    /**
     * Cuts down a fully qualified class name string to just the generator
     * class's name.
     * 
     * @param obj
     *            the object whose class name you wish to extract
     * @return the class name as a String
     */
    protected String getClassName(Object obj) {
        // obj must not be null. For example, "a.b.Foo" gives "Foo" and "a.b.Outer$Inner" gives
        // "Outer$Inner".
        String className = obj.getClass().getName();
        int delimeterIndex = className.lastIndexOf('.');

        if (delimeterIndex != -1) {
            return className.substring(delimeterIndex + 1);
        } else {
            return className;
        }
    }

    /**
     * Handle an exception thrown when trying to do the (logging) work using
     * something like stderr or counts of exception types.
     * 
     * @param e
     *            the exception
     */
    protected void fail(Exception e) {
        System.err.println("Couldn't write out log file: " + e);
        e.printStackTrace();
    }

    /**
     * This method enqueues the entry for processing by LogToStore and
     * forwards it to the secondary log
     * 
     * @param time
     *            The time (system time) the alert was generated
     * @param name
     *            The name that appears in the alert record
     * @param errNum
     *            The log error number
     * @param severity
     *            The severity of the event
     * @param message
     *            Descriptive message
     * @return the formatted log message returned by the secondary logging
     *         facility
     */
    protected String logIt(long time, String name, int errNum, int severity,
            String message) {
        try {
            String threadName = Thread.currentThread().getName();
            LogEntry logEntry = new LogEntry( errNum, message, severity, name,
                    threadName, time);
            // Queued first; the store write and any alert happen later on the LogToStore thread.
            // The secondary report runs on the caller's thread.
            getLogToStoreThread().put(logEntry);

            String msg = getSecondaryLog().report(severity, errNum, time, name, message);

            // Error severity and above is also echoed to System.err.
            if (severity >= Log.SEVERITY_ERROR) {
                System.err.println(msg);
            }

            return msg;
        } catch (Exception e) {
            // The entry may already be queued when a later step fails; the caller still gets null.
            fail(e);
            return null;
        }
    }

    /**
     * The log band metadata is sent by the metadata sequencer of the log to store thread.
     */
    protected MetadataSequencer createMetadataSequencer() {
        return getLogToStoreThread().getMetaSequencer();
    }

    protected MetadataGenerator createMetadataGenerator() {
        return new LogApolloMetadataGenerator(DataSource.get());
    }

    protected int getMetadataFrequency() {
        return LogToStore.META_FREQUENCY;
    }

    /**
     * Overridden in cases where every Alert or Log needs to be sent to two
     * different destinations.
     * 
     * @return the "secondary" Log on which this Alert or Log is reported
     */
    protected ErrorLog getSecondaryLog() {
        return m_secondaryLog;
    }

    public int getVerbosity() {
        return m_verbosity;
    }

    private LogToStore getLogToStoreThread() {
        return m_logToStoreThread;
    }

    /**
     * A class designed to queue and process log entries in parallel. Wraps a
     * MetadataSequencer that emits the log band metadata.
     * 
     * TODO: Investigate possible assimilation of MetadataSequencers
     * 
     */
    protected class LogToStore extends BufferedConsumer {
        private final MetadataSequencer m_metadataSequencer;
        /**
         * -1 only until initializeSequenceNumber sets it in the constructor.
         */
        private int m_sequenceNumber = -1;
        /**
         * Passed to the MetadataSequencer, whose counter process() bumps once per stored entry.
         */
        private static final int META_FREQUENCY = 1000;

        protected LogToStore() {
            super("LogToStore");
            // Must run before the sequencer is built, so numbering continues from the store.
            initializeSequenceNumber();
            m_metadataSequencer = new MetadataSequencerImpl(StoreLogPacketSource.this,
                    new LogApolloMetadataGenerator(DataSource.get()),
                    META_FREQUENCY);

        }

        /**
         * Much like a general queue... enqueues the log message in the
         * LogToStore's buffer.
         * 
         * @param logEntry the Apollo log entry
         */
        public void put(LogEntry logEntry) {
            append(logEntry);
        }

        /**
         * whether or not there are entries on the object's queue
         * 
         * @return true if there are entries on the queue, false if not
         */
        public boolean entriesOnQueue() {
            if (getQsize() > 0) {
                return true;
            }

            return false;
        }

        /**
         * the size of the queue as a (possibly inaccurate) integer.
         * 
         * @return number of log entries on the BufferedConsumer's queue object
         *         as an integer
         */
        public int queueSize() {
            return getQsize();
        }

        /**
         * attempt to process a new metadata packet
         */
        void processMetaPacket() {
            getMetaSequencer().process();
        }

        /**
         * return the metadata sequencer for this log
         * 
         * @return the metadata sequencer for this log
         */
        MetadataSequencer getMetaSequencer() {
            return m_metadataSequencer;
        }

        /**
         * Advances the log packet sequence number, wrapping to zero after
         * Integer.MAX_VALUE.
         * 
         * @return the next sequence number.
         */
        protected int getNextSeqNum() {
            // A negative value is treated as 0.
            if (m_sequenceNumber < 0) {
                m_sequenceNumber = 0;
            }

            // Wraps from Integer.MAX_VALUE to 0. With an empty store the first packet gets 1; 0
            // appears only after a wrap.
            if (m_sequenceNumber < Integer.MAX_VALUE) {
                m_sequenceNumber++;
            } else {
                m_sequenceNumber = 0;
            }

            return m_sequenceNumber;
        }

        /*
         * Starts the sequence number from the most recent log packet in the
         * store, or 0 if there is none.
         */
        private synchronized void initializeSequenceNumber() {
            // Any store failure starts numbering at 0, so logging still starts.
            try {
                NPPacket packet =
                    DefaultStoreFinder.get()
                        .getMostRecentPacket(
                            BandId.get(DataSource.get(), 
                                    PredefinedTokens.BAND_LOG_APOLLO));

                if (packet == null) {
                    m_sequenceNumber = 0;
                } else {
                    // The next packet gets this number plus one, so numbering carries on across
                    // restarts.
                    m_sequenceNumber = packet.getSeqNo();
                }
            } catch (Exception e) {
                m_sequenceNumber = 0;
            }
        }

        /**
         * Initial entry point for logging messages/alerts.
         * 
         * @param object
         *            message object, we force typecast it here since the the
         *            BufferedConsumer is not typesafe.
         * @see ca.syberia.util.BufferedConsumer#process(java.lang.Object)
         */
        public void process(Object object) {
            // An entry handled while reporting is disabled is dropped by this method.
            if (isReportingEnabled() == true) {
                LogEntry logEntry = (LogEntry) object;

                if (logEntry == null) {
                    return;
                }

                // attempt to write the current meta/log entry to the NPSubjects
                processMetaPacket();

                try {
                    // The sequence number is taken before the write. If processPacket throws, that
                    // number is skipped and the frequency counter is not bumped.
                    processPacket(logEntry.getPacket(getNextSeqNum(),
                            getMetaSequencer().getSeqNo(), DataSource.get()));
                    getMetaSequencer().incrementFrequencyCounter();

                    // Alerts are raised only after the packet was written.
                    if (isAlert(logEntry)) {
                        AlertPacketSource.instance().alert(logEntry);
                    }
                } catch (Exception e) {
                    // Goes to the secondary log directly, not through report(), so a store failure
                    // is not queued back into the store.
                    try {
                        m_secondaryLog
                                .report(
                                        this,
                                        10,
                                        Log.SEVERITY_ERROR,
                                        Log
                                                .appendStackTrace(
                                                        "Problem writing Log entry to the Store: ",
                                                        e));
                    } catch (Exception e2) {
                        // System.err is the last resort when even the secondary log fails.
                        fail(e2);
                    }
                }
            }
        }

        /**
         * Only error and fatal entries raise alerts.
         */
        boolean isAlert(LogEntry le) {
            return (le.getSeverity() == Log.SEVERITY_FATAL)
                    || (le.getSeverity() == Log.SEVERITY_ERROR);
        }
    }
}
