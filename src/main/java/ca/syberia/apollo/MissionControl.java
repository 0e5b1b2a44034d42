/*
 * Launches and runs a data-acquisition program and manages its store, logging, licence and network
 * services. main reads key=value arguments, picks one concrete subclass, stores it as the shared
 * static instance, sets the error-log path, init log, file-log flag and port, then calls run. run
 * records the start time, calls the preInitialize hook, loads the licence, sends a power-up alert
 * and hands control to the subclass body. openStore and closeStore coordinate the store, the
 * acquisition manager and the alert manager, and they move logging between an init file log, a
 * file log and a store-backed log. Several values are cached lazily on first use: the read-only
 * flag, the data source and the port.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.alert.AlertManager;
import ca.syberia.apollo.alert.PowerDownAlert;
import ca.syberia.apollo.alert.PowerUpAlert;
import ca.syberia.apollo.configuration.ConfigToStore;
import ca.syberia.apollo.configuration.DiscoveryResourceOwner;
import ca.syberia.apollo.configuration.GeneralResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.discovery.AnnouncingNetworkDiscovery;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.transport.AbstractNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.discovery.transport.ApolloDiscoveryTransportParamsBean;
import ca.syberia.apollo.discovery.transport.SimpleNetworkDiscoveryTransportFactory;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.licence.ActualLicence;
import ca.syberia.licence.Licence;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.Token;
import ca.syberia.servlet.ServletApp;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;
import ca.syberia.util.ThreadedAppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Timer;

/**
 * Subclasses supply the instrument identity (model, serial number, data source), the power-up
 * mode, the init log directory and the main body; this class supplies the shared startup, store
 * and logging steps they rely on.
 */
public abstract class MissionControl {

    /**
     * Relative name, so it resolves against the process working directory.
     */
    protected static final String LICENCE_FILE = "apollo.lic";
    /**
     * Equals what String.indexOf returns when the text is absent; main uses it to tell key=value
     * arguments from bare ones.
     */
    protected static final int NO_MATCHING_STRING = -1;
    /**
     * Passed to AcquisitionManager.close when a writable store is closed; a read-only store is
     * shut down instead and does not use this value.
     */
    private static final int SECONDS_TO_WAIT_FOR_GAP_REQUESTS = 20;
    /**
     * The argument keys below are matched, ignoring case, against the text before the first '=' of
     * each argument in main.
     */
    private static final String PORT_ARGUMENT = "port";
    private static final String LOG_ARGUMENT = "log";
    private static final String ERRORLOG_ARGUMENT = "errorlog";
    private static final String SERIAL_NUMBER_ARGUMENT = "serialNumber";
    private static final String ARM_EXISTS_ARGUMENT = "arm";

    /**
     * Used by getPortNumber when no port was given, which main signals with 0.
     */
    private static final int DEFAULT_PORT = 80;
    private static final String DEFAULT_CONTEXT = "/";

    private static final String LOG_NAME = "Apollo";
    /**
     * Joined onto whichever directory is chosen for the redirected standard error stream.
     */
    private static final String ERRLOG_FILENAME = "ApolloError.log";

    /**
     * Value goes to the Taurus instance only when that subclass is the one chosen.
     */
    private final static String TRIDENT_SERIAL_NUMBER_ARGUMENT = "trident";

    /**
     * Set by main before run; instance() logs an error but still returns null when nothing was
     * set.
     */
    private static MissionControl instance = null;
    private Timer m_timer;
    private int m_portNumber;
    /**
     * Set to true only by startSubSystems and read through canMoveOffSplashPage.
     */
    private boolean m_moveOffSplashPage = false;
    private boolean m_subSystemsStarted = false;
    /**
     * Filled lazily by getDataSource from the subclass's createDataSource.
     */
    private InstrumentId dataSource;
    /**
     * Store-backed log; installFileLog closes it after a file log takes over, but the reference is
     * kept.
     */
    private NPLog m_npLog;
    private boolean m_sendLogsToFile = false;
    private String m_errorLogPath = null;
    private boolean m_storeReadOnly;

    /**
     * Becomes true only after a successful read from the store configuration, so a failed read is
     * retried on the next call.
     */
    private boolean m_storeReadOnlyInitialized = false;
    /**
     * Stays Long.MIN_VALUE until run records the real start time.
     */
    private long m_startTime = Long.MIN_VALUE;
    private Licence m_licence;
    private AnnouncingNetworkDiscovery m_discovery;
    /**
     * Volatile because openStore may run on the Opening_Store thread while other threads poll
     * isOpeningStore.
     */
    private volatile boolean m_openingStore = false;

    public static MissionControl instance() {
        if (instance == null) {
            Log.error("MissionControl", 1, "Mission Control, we have a problem...");
        }
        return instance;
    }

    public static void setInstance(MissionControl theInstance) {
        instance = theInstance;
    }

    /**
     * Guarded so that repeated calls, for example from each failed openStore, start alert
     * processing only once; the splash-page flag is set before alerts start.
     */
    protected void startSubSystems() {
        if (!isSubSystemsStarted()) {
            setMoveOffSplashPage(true);
            AlertManager.instance().startProcessing();
            m_subSystemsStarted = true;
        }
    }

    /**
     * @return - boolean, true if subSystems started
     */
    public boolean isSubSystemsStarted() {
        return m_subSystemsStarted;
    }

    /**
     * Opens the manager first, then gives it the data source and the store directory from
     * configuration.
     */
    protected void openAcquisitionManager() {
        AcquisitionManager.instance().open();
        AcquisitionManager.instance().setDataSource(getDataSource());
        AcquisitionManager.instance().setDirectoryOfFileStorage(StoreResourceOwner.instance().getStoreDirectory());
    }

    private void shutdownAcquisitionManager() {
        AcquisitionManager.instance().shutdown();
    }

    /**
     * Delete and reopen the store if valid anyway. Also shuts down aquisition manager and reopens it to refresh sink interface map.
     * 
     * @throws IOException
     */
    public void deleteAndReopenStore() throws IOException {
        closeStore();
        if (validStore()) {
            NPStore.instance().delete();
            NPStore.instance().shutdown();
        }
        shutdownAcquisitionManager();
        openAcquisitionManager();
        openStore();
    }

    /**
     * Closes the store and shuts down the aquisition manager. Reopens the store and aquisition manager. Most important thing is to refresh the sink interface map in the acquisition manager.
     */
    public void closeAndReopenStore() {
        closeStore();
        if (validStore()) {
            NPStore.instance().shutdown();
        }
        shutdownAcquisitionManager();
        openAcquisitionManager();
        openStore();
        StatusManager.clearInstances();
    }

    /**
     * @return - long, the time when the Apollo program was started.
     */
    public long getStartTime() {
        return m_startTime;
    }

    /**
     * Sets the start time. This should be called near the beginning of Apollo initialization but not earlier than needed because it needs to represent the time when Apollo was started.
     * 
     * @param startTime - milliseconds that represent the start time (right before preInitialize is called).
     */
    private void setStartTime(long startTime) {
        m_startTime = startTime;
    }

    protected abstract void createRelatedObjs();

    /**
     * @return - boolean, true if the store is set to read only mode.
     */
    public boolean isStoreReadOnly() {
        if (!isStoreReadOnlyInitialized()) {
            try {
                setStoreReadOnly(StoreResourceOwner.instance().getStoreReadOnly());
                setStoreReadOnlyInitialized(true);
            } catch (NullPointerException e) {
                setStoreReadOnly(true);
            }
        }
        return m_storeReadOnly;
    }

    /**
     * All three system properties must match. For example, os.name "Linux", os.arch "ppc" and an
     * os.version containing "nmx" give true, while the same values on an x86 arch give false.
     */
    private static boolean isTaurusSystem() {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();
        String osVersion = System.getProperty("os.version").toLowerCase();
        if (osName.startsWith("linux") && osArch.startsWith("ppc") && osVersion.indexOf("nmx") > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Thread.join takes milliseconds, and 0 means wait without limit; an interruption ends the
     * wait silently and the method just returns.
     */
    protected static void waitForThread(Thread thread, int timeToWait) {
        try {
            if (Log.isDebug()) {
                Log.debug("MissionControl", 60, "About to join thread " + thread.getName() + "...");
            }
            thread.join(timeToWait);
            if (Log.isDebug()) {
                Log.debug("MissionControl", 61, "Have joined thread " + thread.getName());
            }
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Close the store if valid anyway
     */
    protected synchronized void closeStore() {
        if (validStore()) {
            closeAlertManager();
            installFileLog("Closing");
            if (isStoreReadOnly()) {
                AcquisitionManager.instance().shutdown();
            } else {
                AcquisitionManager.instance().close(SECONDS_TO_WAIT_FOR_GAP_REQUESTS);
            }
        }
    }

    /**
     * Open the store in a different thread. The opening of the store may fail.
     * 
     * @return Thread - the created thread started to invoke openStore()
     * @see postStoreOpen
     * @see openStore
     */
    protected Thread openStoreInDifferentThread() {
        Thread openingStore = new Thread("Opening_Store") {

            public void run() {
                openStore();
            }
        };
        openingStore.start();
        return openingStore;
    }

    /**
     * Things to do after a store has been opened.
     */
    protected void postStoreOpen() {
    }

    /**
     * Public entry that simply repeats openStore; it is a no-op when the store is already valid
     * and open.
     */
    public void retryOpenStore() {
        openStore();
    }

    /**
     * Opens the store unless it is already open.
     */
    protected void openStore() {
        try {
            setOpeningStore(true);
            // Validate the state of the store.
            if (validStore() && !NPStore.instance().isClosed()) {
                return;
            }
            StoreResourceOwner storecfg = StoreResourceOwner.instance();
            String directory = storecfg.getStoreDirectory();
            if (Log.isDebug()) {
                Log.debug(this, 73, "Free space is: " + FileHelper.getFreeSpace(directory));
            }
            // Get a fresh store object
            long segmentSize = storecfg.getSegmentSize();
            long storeSize = storecfg.getStoreSize();
            long volumeSize = storecfg.getVolumeSize();
            String storeFileId = getStoreFileId(directory);
            if (Log.isVerbose()) {
                Log.verbose(this, 72, "Opening Store:" + directory + " " + storeFileId + " Size: " + storeSize + " volumeSize: " + volumeSize + " segmentSize: " + segmentSize);
            }
            // The metadata manager is built with the subclass's source filter; sizes and directory
            // come from the store configuration.
            NPStore store = NPStore.instance(directory, storeFileId, storeSize, volumeSize, segmentSize, new MetaManager(getMetadataSourceFilter()));
            // A store that is not ready is left unopened, yet the log switch, the store-opened
            // event and postStoreOpen below still run.
            if (store.isReady() && store.isClosed()) {
                Log.info(this, 87, "Store is closed.  Opening it...");
                store.open();
            }

            installStoreLog();

            ConfigToStore.instance().storeOpenedEvent();

            postStoreOpen();
        } catch (Exception e) {
            // Start any unstarted subsystems so that alerts will continue to be monitored.
            startSubSystems();
            if (Log.isError()) {
                Log.error(this, 18, "Got error while opening store: ", e);
            }
            return;
        } finally {
            setOpeningStore(false);
        }
    }

    private void setOpeningStore(boolean b) {
        m_openingStore = b;
    }

    /**
     * only true if this mission control is in the middle of trying to open the store
     * 
     * @return true while the store is being opened
     */
    boolean isOpeningStore() {
        return m_openingStore;
    }

    /**
     * Get the store file id.
     * @return the file id of an existing store file in the directory, or a new file id if none is found
     */
    public String getStoreFileId(String dir) {
        if (dir == null) {
            return getNewStoreFileId();
        }
        File directory = new File(dir);
        if (directory.exists() && directory.isDirectory()) {
            // Get an existing filename with our appended file id
            String[] storeFiles = MultiMappedFile.getExistingFileNames(dir, getNewStoreFileId(), ".store");
            if (storeFiles == null || storeFiles.length < 1) {
                // Try to get an existing filename with someone else's appended file id
                storeFiles = MultiMappedFile.getExistingFileNames(dir, null, ".store");
            }
            if (storeFiles != null && storeFiles.length > 0) {
                return MultiMappedFile.getFileId(storeFiles[0]);
            }
        }
        // No file found, use a new id made from my instrument id.
        return getNewStoreFileId();
    }

    /**
     * Built from getModel and getSerialNumber through getInstrumentId.
     */
    protected String getNewStoreFileId() {
        return getInstrumentId().getString();
    }

    /**
     * An interruption cuts the sleep short without any report.
     */
    protected static void sleep(long millisecondsToWait) {
        try {
            Thread.sleep(millisecondsToWait);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * @param command
     */
    protected Process execCommand(String command) throws IOException {
        String[] cmd = { "/bin/sh", "-c", command };
        if (Log.isVerbose()) {
            Log.verbose(this, 12, "Exec command: " + cmd[0] + " " + cmd[1] + " " + cmd[2]);
        }
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * @return File
     */
    protected abstract File getInitLogDirectory();

    /**
     * 
     * @return File
     */
    private File getInitErrorLogFile() {
        if (m_errorLogPath == null) {
            return getDefaultInitErrorLogFile();
        } else {
            File dir = new File(m_errorLogPath);
            if (dir.exists()) {
                return new File(m_errorLogPath + "/" + ERRLOG_FILENAME);
            } else {
                return getDefaultInitErrorLogFile();
            }
        }
    }

    /**
     * Returns null when the init directory is missing; setSystemErr then prints a message instead
     * of redirecting.
     */
    private File getDefaultInitErrorLogFile() {
        File dir = getInitLogDirectory();
        if (!dir.exists()) {
            return null;
        }
        return new File(dir.getAbsolutePath() + "/" + ERRLOG_FILENAME);
    }

    /**
     * The errorlog argument overrides the configured log directory only when that path exists.
     */
    private String getLogDirectory() {
        if (m_errorLogPath == null) {
            return StoreResourceOwner.instance().getLogDirectory();
        } else {
            File dir = new File(m_errorLogPath);
            if (dir.exists()) {
                return dir.getAbsolutePath();
            } else {
                return StoreResourceOwner.instance().getLogDirectory();
            }
        }
    }

    /**
     * 
     * @return File
     */
    private File getErrorLogFile() {
        if (m_errorLogPath == null) {
            return getDefaultErrorLogFile();
        } else {
            File dir = new File(m_errorLogPath);
            if (dir.exists()) {
                return new File(m_errorLogPath + "/" + ERRLOG_FILENAME);
            } else {
                return getDefaultErrorLogFile();
            }
        }
    }

    private File getDefaultErrorLogFile() {
        String logDirectory = StoreResourceOwner.instance().getLogDirectory();
        File dir = new File(logDirectory);
        if (!dir.exists()) {
            return null;
        }
        return new File(dir.getAbsolutePath() + "/" + ERRLOG_FILENAME);
    }

    /**
     * @param errLog
     * @throws IOException
     */
    private void setSystemErr(File errLog) throws IOException {
        if (errLog != null) {
            System.err.close();
            FileOutputStream logFile = new FileOutputStream(errLog, true);
            System.setErr(new PrintStream(logFile));
        } else {
            printErrorMessage("Could not set error log!");
        }
    }

    /**
     * @param path
     */
    protected void setErrorLogPath(String path) {
        m_errorLogPath = path;
    }

    /**
     * Standard error is redirected before the log is installed, so a failure below is printed into
     * the error file when redirection worked. The info line at 441 still goes to the previous log,
     * and the file log uses verbosity 0.
     */
    protected void installInitLog() {
        try {
            setSystemErr(getInitErrorLogFile());

            File logDir = getInitLogDirectory();
            if (logDir.exists()) {
                ThreadedAppLog log = new ThreadedAppLog(logDir.getAbsolutePath(), LOG_NAME + ".log", 0);
                Log.info("MissionControl", 76, "Log messages after this to file only.");
                Log.installLog(log);
                writeBanner();
            } else {
                printErrorMessage("Init log directory does not exist, no log created!");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            printErrorMessage("Log creation failed. :-(");
        }
        if (Log.isInfo()) {
            Log.info("MissionControl", 1, "Starting " + LOG_NAME);
        }
    }

    /**
     * When the store is read-only and file logging was not requested, the early return leaves the
     * previous log in place and skips the closing "Starting" lines, though standard error has
     * already been redirected. Otherwise a file log at the configured verbosity replaces the
     * current one and any store log is closed.
     */
    protected void installFileLog(String appName) {
        try {
            setSystemErr(getErrorLogFile());

            String logDirectory = getLogDirectory();
            File logDir = new File(logDirectory);
            if (logDir.exists()) {
                if (isStoreReadOnly() && !isSendLogsToFile()) {
                    return;
                } else {
                    ThreadedAppLog log = new ThreadedAppLog(logDirectory, LOG_NAME + ".log", GeneralResourceOwner.instance().getLogVerbosity());

                    Log.info(this, 96, "Log messages after this to file only in " + logDirectory + ".");
                    Log.installLog(log);
                    writeBanner();
                    if (getNpLog() != null) {
                        getNpLog().close();
                    }
                }
            } else {
                printErrorMessage("No log directory exists, no logs created!");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            printErrorMessage("Log creation failed. :-(");
        }
        if (Log.isInfo()) {
            Log.info(this, 1, "Starting " + appName);
            if (isStoreReadOnly()) {
                Log.info(this, 94, "Starting in store read only mode...");
            }
        }
    }

    /**
     * Does nothing for a read-only store. If the log directory is missing, the store log gets an
     * empty directory and file output off, so messages go to the store only.
     */
    protected void installStoreLog() {
        try {
            if (isStoreReadOnly()) {
            } else {
                Log.info(this, 75, "Log messages after this to the store only.");

                String logDirectory = getLogDirectory();
                File logDir = new File(logDirectory);
                if (logDir.exists()) {
                    setNpLog(new NPLog(logDirectory, LOG_NAME + ".log", GeneralResourceOwner.instance().getLogVerbosity(), isSendLogsToFile(), getDataSource()));
                } else {
                    setNpLog(new NPLog("", LOG_NAME + ".log", GeneralResourceOwner.instance().getLogVerbosity(), false, getDataSource()));
                }

                Log.installLog(getNpLog());
                writeBanner();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            printErrorMessage("Log creation failed. :-(");
        }
    }

    protected static void writeBanner() {
        if (Log.isInfo()) {
            String msg = "Apollo version " + ApolloVersion.getVersion() + " " + ApolloVersion.getCopyright();
            Log.info("MissionControl", 0, msg);
        }
    }

    /**
     * Validity is judged by the acquisition manager, not by NPStore itself.
     */
    protected boolean validStore() {
        return AcquisitionManager.instance().validStore();
    }

    public abstract void rebuildStore();

    /**
     * Discovery starts only after the web server and announces the same port the server listens
     * on.
     */
    protected void startServer() {
        if (Log.isInfo()) {
            Log.info(this, 36, "Starting Web Server...");
        }
        ServletApp.startServer(getPortNumber(), DEFAULT_CONTEXT);
        if (Log.isInfo()) {
            Log.info(this, 37, "Web Server has started.");
        }

        startDiscovery();
    }

    /**
     * @return DataSource
     */
    public InstrumentId getDataSource() {
        if (dataSource == null) {
            dataSource = createDataSource();
        }
        return dataSource;
    }

    /**
     * Replaces the cached value, so getDataSource will not call createDataSource afterwards unless
     * null is set.
     */
    protected void setDataSource(InstrumentId theDataSource) {
        if (Log.isVerbose()) {
            Log.verbose(this, 0, "DataSource is " + theDataSource);
        }
        dataSource = theDataSource;
    }

    /**
     * @return DataSource
     */
    protected abstract InstrumentId createDataSource();

    /**
     * @return int
     */
    public abstract int getSerialNumber();

    /**
     * @return Token
     */
    public abstract Token getRunningMode();

    /**
     * @param runningMode -
     *            the new running mode state.
     */
    public abstract void setRunningMode(Token runningMode);

    /**
     * @return Token
     */
    protected abstract Token getPowerUpMode();

    /**
     * No alert is sent when the subclass reports no power-up mode.
     */
    protected void sendPowerUpAlert(long startTime) {
        Token powerUpMode = getPowerUpMode();
        if (powerUpMode != null) {
            PowerUpAlert alert = new PowerUpAlert(startTime, powerUpMode);
            AlertManager.instance().alert(alert);
        }
    }

    /**
     * Stamped with the current time, not the start time.
     */
    protected void sendPowerDownAlert(Token powerDownReason) {
        PowerDownAlert alert = new PowerDownAlert(System.currentTimeMillis(), powerDownReason);
        AlertManager.instance().alert(alert);
    }

    private void closeAlertManager() {
        AlertManager.instance().close();
    }

    /**
     * @return Timer
     */
    public Timer getTimer() {
        return m_timer;
    }

    /**
     * Sets the timer.
     * 
     * @param timer
     *            the timer to set
     */
    public void setTimer(Timer timer) {
        m_timer = timer;
    }

    /**
     * @return Returns the portNumber.
     */
    private int getPortNumber() {
        if (m_portNumber == 0) {
            // then a port was not specified so default to port 80.
            m_portNumber = DEFAULT_PORT;
        }
        return m_portNumber;
    }

    /**
     * @param portNumber
     *            The portNumber to set.
     */
    private void setPortNumber(int portNumber) {
        m_portNumber = portNumber;
    }

    /**
     * @return - true if the logs should be sent to a file.
     */
    private boolean isSendLogsToFile() {
        return m_sendLogsToFile;
    }

    protected void setSendLogsToFile(boolean sendLogsToFile) {
        m_sendLogsToFile = sendLogsToFile;
    }

    /**
     * setter
     * 
     * @param aBoolean
     */
    protected void setStoreReadOnly(boolean aBoolean) {
        m_storeReadOnly = aBoolean;
    }

    /**
     * @return boolean
     */
    public boolean canMoveOffSplashPage() {
        return m_moveOffSplashPage;
    }

    /**
     * @param moveOffSplashPage
     *            The moveOffSplashPage to set.
     */
    protected void setMoveOffSplashPage(boolean moveOffSplashPage) {
        m_moveOffSplashPage = moveOffSplashPage;
    }

    public NPLog getNpLog() {
        return m_npLog;
    }

    /**
     * @param npLog
     */
    public void setNpLog(NPLog npLog) {
        m_npLog = npLog;
    }

    public abstract boolean hasSerialPort();

    /**
     * Start up the UI
     */
    public void startUI() {
    }

    /**
     * Forces shutdown of Apollo
     */
    public void forceShutdown() {
    }

    /**
     * Restarts Apollo
     */
    public void restart() {
    }

    /**
     * Invoked after Timout occurs accessing the UI
     */
    public void timeoutUI() {
    }

    /**
     * return the devices management location
     * 
     * @return String - the url to the device
     */
    public String getArmUri() {
        return null;
    }

    public abstract String getInitialPage();

    protected abstract int getModel();

    /**
     * A new licence object replaces the old one each call. A missing file, a serial number that
     * differs from getSerialNumber, or any read error each leave it cleared with a warning, so no
     * licensed feature is enabled in those cases.
     */
    protected void initLicence() {
        m_licence = new ActualLicence();
        try {
            if (!new File(LICENCE_FILE).exists()) {
                Log.warning(this, 96, "Missing licence file: No licenced features enabled");
                m_licence.clear();
            } else {
                m_licence.readFile(LICENCE_FILE);
                if (m_licence.getSerialNumber() != getSerialNumber()) {
                    Log.warning(this, 98, "Licence serial number mismatch: No licenced features enabled");
                    m_licence.clear();
                } else {
                    if (Log.isDebug()) {
                        Log.debug(this, 101, "Licence file read: " + m_licence.getProductName() + " - " + m_licence.getSerialNumber());
                    }
                }
            }
        } catch (Exception e) {
            Log.error(this, 97, "Error reading " + LICENCE_FILE, e);
            Log.warning(this, 95, "Missing licence file: No licenced features enabled");
            m_licence.clear();
        }
    }

    public Licence getLicence() {
        return m_licence;
    }

    /**
     * @param licence
     *            the licence to set
     */
    protected void setLicence(Licence licence) {
        m_licence = licence;
    }

    /**
     * @return Returns the storeReadOnlyInitialized.
     */
    protected boolean isStoreReadOnlyInitialized() {
        return m_storeReadOnlyInitialized;
    }

    /**
     * @param storeReadOnlyInitialized
     *            The storeReadOnlyInitialized to set.
     */
    protected void setStoreReadOnlyInitialized(boolean storeReadOnlyInitialized) {
        m_storeReadOnlyInitialized = storeReadOnlyInitialized;
    }

    public String getDefaultPort() {
        return null;
    }

    public abstract InstrumentId getMetadataSourceFilter();

    public InstrumentId getInstrumentId() {
        return new InstrumentId(getModel(), getSerialNumber());
    }

    /**
     * When the discovery configuration is null or discovery is disabled, m_discovery is left
     * unchanged.
     */
    protected void startDiscovery() {
        DiscoveryResourceOwner cfg = DiscoveryResourceOwner.instance();
        if (cfg != null) {
            if (cfg.isEnableDiscovery()) {
                // No boot time: on the default port 80 the messages keep the 8-byte (type, id) form
                // that the data server's discovery reads.
                m_discovery = new AnnouncingNetworkDiscovery(new SimpleNetworkDiscoveryTransportFactory(new String[] {AbstractNetworkDiscoveryTransportFactory.DEFAULT_NETWORK_INTERFACE_NAME}, new ApolloDiscoveryTransportParamsBean(), cfg),
                        new ca.syberia.field.InstrumentId(getModel(), getSerialNumber()), getPortNumber(), null);
                // The fourth constructor argument, the boot time, is null, as the comment above
                // requires for the default port.
                m_discovery.start();
            }
        }
    }
    public Discovery getDiscovery(){
        return m_discovery;
    }

    /**
     * shutdown and restart the discovery.
     */
    public void updateDiscovery(){
        if (m_discovery!=null){
            m_discovery.shutdown();
            m_discovery=null;
            startDiscovery();
        }
    }

    protected void preInitialize() {
    }

    protected abstract void body();

    protected void postTerminate() {
    }

    /**
     * The start time is recorded before preInitialize, and the licence check, which compares
     * against getSerialNumber, runs after it. The power-up alert then carries the recorded start
     * time, and postTerminate runs once body returns.
     */
    public void run() {
        // Set the start time.
        instance.setStartTime(System.currentTimeMillis());

        preInitialize();

        // read licence file
        instance.initLicence();

        sendPowerUpAlert(getStartTime());
        
        body();

        postTerminate();
    }

    /**
     * @param message
     */
    private static void printErrorMessage(String message) {
        System.err.println(DateFormats.getISO8601WithMillis().format(System.currentTimeMillis()) + " " + message);
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        int portNumber = 0;
        boolean logToFile = false;
        String errorLogPath = null;
        boolean armExists = false;
        int serialNumber = 0;
        int tridentSerialNumber = 0;
        String armUri = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            int indexOfEqualSign = arg.indexOf("=");
            if (indexOfEqualSign != NO_MATCHING_STRING) {
                if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(PORT_ARGUMENT)) {
                    portNumber = Integer.valueOf(arg.substring(indexOfEqualSign + 1));
                } else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(LOG_ARGUMENT)) {
                    logToFile = Boolean.valueOf(arg.substring(indexOfEqualSign + 1));
                } else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(ERRORLOG_ARGUMENT)) {
                    errorLogPath = arg.substring(indexOfEqualSign + 1);
                } else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(ARM_EXISTS_ARGUMENT)) {
                    armExists = Boolean.valueOf(arg.substring(indexOfEqualSign + 1));
                } else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(SERIAL_NUMBER_ARGUMENT)) {
                    serialNumber = Integer.valueOf(arg.substring(indexOfEqualSign + 1));
                } else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(TRIDENT_SERIAL_NUMBER_ARGUMENT)) {
                    tridentSerialNumber = Integer.valueOf(arg.substring(indexOfEqualSign + 1));
                }
            } else { // an argument without '=' is the ARM uri
                armUri = arg;
            }
        }

        // Priority: the arm flag chooses the debug subclass even on Taurus hardware, then the
        // platform check, otherwise the central subclass.
        if (armExists) {
            setInstance(new MissionControlTaurusDebug(armUri, serialNumber));
        } else if (isTaurusSystem()) {
            setInstance(new MissionControlTaurus());
            ((MissionControlTaurus) instance).setTridentSerialNumber(tridentSerialNumber);
        } else {
            setInstance(new MissionControlCentral());
        }
        // The error-log path must be set before installInitLog, which reads it. The file-log flag
        // and port are set before run so that later log installs and server start see them.
        instance.setErrorLogPath(errorLogPath);
        instance.installInitLog();
        instance.setSendLogsToFile(logToFile);
        instance.setPortNumber(portNumber);

        instance.run();
    }

    /**
     * Default does nothing with the remote address.
     */
    public void handleSocketException(String remoteAddr) {
    }

}
