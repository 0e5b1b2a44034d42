/*
 * Sends log messages to a text file, written on the caller's thread, and to the store, reached
 * through a background consumer thread. Each report checks that the severity is 0 to 5, drops it
 * below the verbosity, builds a LogEntry, writes it to the file in parallel mode or when it is a
 * warning or worse, and queues it. The consumer turns entries into sequenced packets, raises
 * alerts, and sends a cached metadata packet first and then periodically. Numbering continues from
 * the last stored log packet, and close drains the queue before stopping the thread and the file.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.acq.LogApolloMetaNPPacket;
import ca.syberia.apollo.acq.MetadataSequencer;
import ca.syberia.apollo.acq.NeverChangingMetadataSequencer;
import ca.syberia.apollo.alert.AlertManager;
import ca.syberia.apollo.alert.LogEntry;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.store.NPStore;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ErrorLog;
import ca.syberia.util.Log;
import ca.syberia.util.ThreadedAppLog;

import java.io.IOException;

public class NPLog implements ErrorLog {

	/**
	 * Converts milliseconds to nanoseconds for the metadata packet; for example, 1500 ms becomes
	 * 1,500,000,000 ns.
	 */
	private static final long NS_PER_MS = 1000000L;
	/**
	 * Index i holds the token for severity i, matching the 0 to 5 range that report enforces.
	 * Index 3, warning, is the threshold for file writes outside parallel mode.
	 */
	public static final Token[] SEVERITY_VALUE_URIS = {
      PredefinedTokens.NMX_LOG_SEVERITY_DEBUG, 
      PredefinedTokens.NMX_LOG_SEVERITY_VERBOSE, 
      PredefinedTokens.NMX_LOG_SEVERITY_INFO, 
      PredefinedTokens.NMX_LOG_SEVERITY_WARNING, 
      PredefinedTokens.NMX_LOG_SEVERITY_ERROR, 
      PredefinedTokens.NMX_LOG_SEVERITY_FATAL};

	protected ThreadedAppLog m_errorLog;
	/**
	 * Starts true and is only ever set false, when creating or writing the file fails. After that,
	 * no entry is written to the file.
	 */
	protected boolean m_errorLogAvailable = true;
	protected boolean m_parallelMode = false;
	protected boolean m_processingQueue = false;
	/**
	 * Holds -1 until initializeSequenceNumber loads the last stored value; getNextSeqNum treats
	 * any negative value as zero.
	 */
	private int m_sequenceNumber = -1;
	private int m_verbosity = 0;
	private String m_directory;
	private String m_fileName;
	private InstrumentId m_dataSource;
	private LogToStore m_logToStoreThread;
	private MetadataSequencer m_metadataStorer;
	private NPPacket m_metaPacket;
	
	public NPLog(String directory, String fileName, int verbosity,
			boolean parallelMode, InstrumentId dataSource) {
		// cache verbosity, so we can check for it before creating a LogEntry
		// and to be passed to the ThreadedLog
		m_verbosity = verbosity;
		// The sequence number is loaded before the consumer thread starts, so the first queued
		// entry continues the stored numbering. The metadata sequencer is built from the band of
		// the cached metadata packet.
		setParallelMode(parallelMode);
		setDirectory(directory);
		setFileName(fileName);
		setDataSource(dataSource);
		initializeSequenceNumber();
		createLogFile();
		m_metadataStorer = new NeverChangingMetadataSequencer(getMetadataPacket().getBandId());
		
		setLogToStoreThread(new LogToStore());

		getLogToStoreThread().start();

	}

	private void createLogFile() {

		// this call initializes the file, so that it can be read while Apollo
		// is running
		try {
			getErrorLog();
		} catch (IOException e) {
			m_errorLogAvailable = false;
			if(Log.isError()){
		    	Log.error("NPLog",0,
				    	"Couldn't create error log file.",e);
		    }
		}
	}

	/**
	 * Every report overload validates and filters in the same way. This one names the source by
	 * the caller's simple class name and stamps the current time. It returns the formatted file
	 * line, or null when the entry is filtered out or not written to the file.
	 */
	public synchronized String report(Object obj, int errNum, int severity,
			String message) {

		if ((severity < 0) || (severity > 5))
			throw new IndexOutOfBoundsException("illegal log severity: "
					+ severity);
		
		if (severity >= m_verbosity) {
			return processEntry(System.currentTimeMillis(), getClassName(obj), errNum, severity, message);
		}
		return null;
	}

	public synchronized String report(String name, int errNum, int severity,
			String message) {

		if ((severity < 0) || (severity > 5))
			throw new IndexOutOfBoundsException("illegal log severity: "
					+ severity);

		if (severity >= m_verbosity) {
			return processEntry(System.currentTimeMillis(), name, errNum, severity, message);
		}
		return null;
	}

	/**
	 * This overload takes the time and the source from the caller and records the error number as
	 * -1.
	 */
	public synchronized String report (int severity, long time, String source,
			String message) {
				
		if ((severity < 0) || (severity > 5))
			throw new IndexOutOfBoundsException("illegal log severity: "
					+ severity);
		
		if (severity >= m_verbosity) {
			return processEntry(time, source, -1, severity, message);
		}
		return null;
	}

	public synchronized String report (int severity, int errNum, long time,
			String source, String message) {
		if ((severity < 0) || (severity > 5))
			throw new IndexOutOfBoundsException("illegal log severity: "
					+ severity);

		if (severity >= m_verbosity) {
			return processEntry(time, source, errNum, severity, message);
		}
		return null;
	}

	public void setVerbosity (int severity) {
		
		if((severity < 0) || (severity > 5)){
			throw new IndexOutOfBoundsException("Invalid log verbosity setting");
		}

		// Only a real change is applied. It reaches the file log only if that already exists;
		// otherwise the file log picks up the cached verbosity when it is made.
		if(m_verbosity != severity){
			m_verbosity = severity;
			if (m_errorLog != null) {
				m_errorLog.setVerbosity(severity);
			}

			Log.report (this, 1, 2,
		    	"Log verbosity set to " + Log.verbosityName[m_verbosity]);
		}
		
	}

	public void close() {
		// give the queue some time to drain
		int timesToTry = 0;
      	// Waits at most 50 rounds of 500 ms, about 25 seconds, for the queue to empty. An
      	// interrupt only ends the current sleep, and the thread is stopped even if entries remain.
      	while (getLogToStoreThread().entriesOnQueue() && (timesToTry++ < 50)) {
      		try{
         		if(Log.isDebug()){
           			Log.debug(this,20,"Trying to close log: "+
         		  	getLogToStoreThread().queueSize()+" message left.");
         		}
         		Thread.sleep(500);
      		}
      		catch(InterruptedException ie){
      			// no problem, keep trying
      		}
      	}
      	getLogToStoreThread().stop();
      	
		try {
			getErrorLog().close();
		} catch (IOException e) {
			Log.warning(this, 21, "Trying to close log file: ", e);
		}
      	
	}

	// Object is used to call the report method, and its class name will be
	// placed in the log
	protected String getClassName(Object obj) {
		String className = obj.getClass().getName();
		// Drops the package, e.g. "ca.syberia.apollo.NPLog" becomes "NPLog".
		int i = className.lastIndexOf('.');
		if (i != -1) {
			className = className.substring(i + 1);
		}
		return className;
	}

	// creation is delayed until it is actually needed
	protected ThreadedAppLog getErrorLog() throws IOException {
		if (m_errorLog == null) {
			m_errorLog = new ThreadedAppLog(getDirectory(), getFileName(),
					m_verbosity);
		}
		return m_errorLog;
	}

	// called synchronously, so don't worry about contention 
	protected int getNextSeqNum() {
		// Returns the previous value plus one, with a negative value first taken as zero, so a
		// fresh log starts at 1 and a stored last number of 41 gives 42. After Integer.MAX_VALUE
		// the count wraps to 0.
		if (m_sequenceNumber < 0) {
			m_sequenceNumber = 0;
		}
		if (m_sequenceNumber < Integer.MAX_VALUE) {
			m_sequenceNumber++;
		} else {
			m_sequenceNumber = 0;
		}
		return m_sequenceNumber;

	}
	
	private synchronized void initializeSequenceNumber() {
		try{
			// When there is no stored log packet, or the store throws any exception, numbering
			// starts from zero.
			NPPacket logPacket =  NPStore.instance().getMostRecentPacket(
					new BandId(getDataSource(), PredefinedTokens.BAND_LOG_APOLLO));
			if(logPacket == null){
				m_sequenceNumber = 0;
			}
			else{
				m_sequenceNumber = logPacket.getSeqNo();
			}
		}catch(Exception e){
			m_sequenceNumber = 0;
		}
		
	}

	protected boolean isFromStore(Object obj) {
		Package pack = obj.getClass().getPackage();
		// True when the package name contains ".store"; a class with no package object gives
		// false.
		if (pack != null) {
			return pack.getName().indexOf(".store") != -1;
		}
		return false;
	}

	protected String processEntry(long time, String source, int errNum, int severity, String message) {
				
		// the thread name is recorded in the entry so the error log can show it

		String threadName = (Thread.currentThread()).getName();
		LogEntry entry = new LogEntry(errNum, message, severity, source, 
				 threadName, time);
		
		// write to the error log file or not, depending on mode
		String line = writeToLogFile (entry);

		
		// send to the store, now a serialized operation
		getLogToStoreThread().put(entry);
		return line;
	}  

	protected String writeToLogFile (LogEntry entry) {

		// send to error log only if in parallel mode or if it's > INFO
		if((isParallelMode() || (entry.getSeverity() >= 3))) {
			if(m_errorLogAvailable){
				return writeLogEntry(entry);
			}
		}
		return null;
	}
	
	protected synchronized String writeLogEntry (LogEntry entry) {
		// Synchronized so that setting the thread name on the shared file log and writing the
		// entry cannot interleave with another entry.
		try {
			(getErrorLog()).setThreadName(entry.getThreadName());
			return (getErrorLog()).report(entry.getSeverity(), entry.getErrNum(), 
					   				entry.getTime(), entry.getSource(), entry.getMessage());
		} catch (IOException e) {
				// A write failure disables the file log for the rest of this object's life and is
				// printed to standard error, because the file can no longer record it.
				m_errorLogAvailable = false;
				System.err.println("Couldn't write out log file: "+e);
				e.printStackTrace();
				return null;
		}
	}

	public int getVerbosity() {
		return m_verbosity;
	}

	public boolean isParallelMode() {
		return m_parallelMode;
	}

	public void setParallelMode(boolean aBoolean) {
		m_parallelMode = aBoolean;
	}

	private String getDirectory() {
		return m_directory;
	}

	private void setDirectory(String directory) {
		m_directory = directory;
	}

	private String getFileName() {
		return m_fileName;
	}

	private void setFileName(String fileName) {
		m_fileName = fileName;
	}

	InstrumentId getDataSource() {
		return m_dataSource;
	}

	private void setDataSource(InstrumentId dataSource) {
		m_dataSource = dataSource;
	}

   private LogToStore getLogToStoreThread() {
      return m_logToStoreThread;
   }

   private void setLogToStoreThread(LogToStore processQueueThread) {
      m_logToStoreThread = processQueueThread;
   }

   protected class LogToStore extends BufferedConsumer {

      private static final int META_FREQUENCY = 1000;
      
      private boolean m_metaSent;
      private int m_logsProcessed = 0;
      
      public LogToStore() {
         super("LogToStore");
      }

      /**
       * Puts the entry on the queue.
       * 
       * @param e the log entry to queue
       */
      public void put(LogEntry e) {
         append(e);
      }

      /**
       * @return Whether there are entries on the asynch queue.
       */
      public boolean entriesOnQueue() {
         if (getQsize() > 0)
            return true;
         else
            return false;

      }

      /**
       * @return The size of the asynch queue.
       */
      public int queueSize() {
         return getQsize();
      }
      

      public void process(Object o) {
         LogEntry logEntry = (LogEntry) o;
   		if (logEntry == null){
			return;     // Sometimes a null obj pops up in the queue.
		}	
		
          // send the metapacket first, and every META_FREQUENCY packets.
 		 if (!m_metaSent || (m_logsProcessed % META_FREQUENCY == 0) ) {
 		  	processMetaPacket();
            m_metaSent = true;                          
         }
 		 
         try {
            AcquisitionManager.instance().processNPPacket(
                  logEntry.getPacket(getNextSeqNum(), getDataSource()), false);
            // Only successful sends are counted. After 1000 stored entries, the 1001st is preceded
            // by metadata. If that send fails, metadata is sent again before the next entry.
            m_logsProcessed++;

            // if it's an alert, notify the alert system
            if (isAlert(logEntry)) {
               AlertManager.instance().alert(logEntry);
               
            }
         } catch (Exception e) {
            // On failure the entry goes to the file, possibly a second time. The problem is
            // reported straight to the file log at severity 4 rather than through report, which
            // would queue it back to the store.
            if (m_errorLogAvailable) {
               writeLogEntry(logEntry);
               try {
                  getErrorLog().report(this, 10, 4,
                        Log.appendStackTrace(
                              "Problem writing Log entry to the Store: ", e));
               } catch (IOException e2) {
                  m_errorLogAvailable = false;
                  System.err.println("Couldn't write out log file: " + e2);
                  e2.printStackTrace();
               }
            }
         }
      }
      
 
      
      boolean isAlert(LogEntry entry) {
         // Severities 4 and 5, error and fatal, raise alerts.
         if (entry.getSeverity() == 4 || entry.getSeverity() == 5)
            return true;
         return false;
      }
   }

	private NPPacket generateLogMetadataPacket() {
		// Built once through getMetadataPacket during construction, so every metadata send reuses
		// a packet stamped with the log's creation time.
		long millis = System.currentTimeMillis();
		long ns = millis * NS_PER_MS;
		return new LogApolloMetaNPPacket (-1, 
				0, ns, new EarthLocation(), getDataSource());
	}  
	
	public NPPacket getMetadataPacket() {
		if (m_metaPacket == null) {
			m_metaPacket = generateLogMetadataPacket();
		}
		return m_metaPacket;
	}

	void processMetaPacket() {
		m_metadataStorer.processMetaPacket(getMetadataPacket(), true);
	}

}
