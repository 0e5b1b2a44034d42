/*
 * Drives the Taurus unit's Apollo lifecycle against the ARM. preInitialize starts a heartbeat and
 * a heap check on a shared daemon Timer, then fetches a binary RDF startup message over HTTP, and
 * body uses its key-pressed flag and running mode to run interactive, communication or buffered
 * start-up. Each path opens the store, pulls data and metadata from the ARM, and from any Trident
 * addressed by its serial number, through AcquisitionManager and acknowledges it. It then switches
 * to streaming or asks to be powered down. Control messages are HTTP POSTs of a relative path on a
 * base URL; 503 replies are retried. Timer tasks and start-up code share the flags that decide
 * whether heartbeats and Trident streaming requests go out.
 */
package ca.syberia.apollo;

import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.acq.DataRequest;
import ca.syberia.apollo.acq.DataResponse;
import ca.syberia.apollo.configuration.ArmResourceOwner;
import ca.syberia.apollo.configuration.CommunicationsResourceOwner;
import ca.syberia.apollo.configuration.ConfigPageResourceOwner;
import ca.syberia.apollo.configuration.DSPResourceOwner;
import ca.syberia.apollo.configuration.DiscoveryResourceOwner;
import ca.syberia.apollo.configuration.GeneralResourceOwner;
import ca.syberia.apollo.configuration.NetworkResourceOwner;
import ca.syberia.apollo.configuration.PlaybackResourceOwner;
import ca.syberia.apollo.configuration.PowerManagerResourceOwner;
import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.apollo.configuration.SerialPortOneResourceOwner;
import ca.syberia.apollo.configuration.SerialPortTwoResourceOwner;
import ca.syberia.apollo.configuration.StoreResourceOwner;
import ca.syberia.apollo.configuration.StreamingDataResourceOwner;
import ca.syberia.apollo.configuration.TDMAResourceOwner;
import ca.syberia.apollo.configuration.TaurusStoreResourceOwner;
import ca.syberia.apollo.status.StatusManager;
import ca.syberia.apollo.ui.util.TaurusMenuFactory;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.store.NPStore;
import ca.syberia.util.FileHelper;
import ca.syberia.util.Log;
import ca.syberia.web.HttpClient;
import ca.syberia.web.UITimeoutTimer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles getting Taurus up and down according to the running mode reported by the ARM,
 * and posts the status of Apollo to the ARM.
 */
public class MissionControlTaurus extends MissionControl {
    /**
     * UDP port on the ARM that heartbeat datagrams go to; read once at class load from a system
     * property, with a default.
     */
    private static final int HEART_BEAT_PORT_ARM = Integer.getInteger("apollo.heartbeat.armPort", 10020).intValue();
    /**
     * Passed as the wait argument to waitForThread for the store-opening and server threads.
     */
    private static final int WAIT_TIL_THREAD_ENDS = 0;
    /**
     * Upper bound on grabData calls in grabDataTryingMultipleTimes: with 2, a failing source is
     * tried twice and warned about once.
     */
    private static final int GRAB_DATA_RETRIES = 2;
    /**
     * Maximum GET attempts for the startup message in getStartupInfo, each followed by a 250 ms
     * sleep.
     */
    private static final int STARTUP_RETRIES = 5;
    /**
     * Local UDP port the heartbeat socket binds to; a property with the same default as the ARM
     * port.
     */
    private static final int HEART_BEAT_PORT_LOCAL = Integer.getInteger("apollo.heartbeat.localPort", 10020).intValue();
    /**
     * ARM host used both for HTTP control URLs and for the heartbeat address; can be overridden by
     * system property.
     */
    private static final String ARM_IP_ADDRESS = System.getProperty("apollo.arm.address", "1.0.0.2");
    /**
     * Prefix for a Trident address; getTridentArmUrl appends the third and fourth octets derived
     * from the serial number, so the value needs its trailing dot.
     */
    private static final String BASE_TRIDENT_IP_ADDRESS = System.getProperty("apollo.trident.baseAddress", "1.13.");
    protected static final String HTTP_PROTOCOL = "http://";
    /**
     * These relative paths are appended to a base URL that getUrl ends with a slash, so none of
     * them starts with one.
     */
    private static final String STARTUP_URI = "status/startup";
    private static final String POWER_OFF_PPC_URI = "status/shutdown";
    private static final String RESTART_PPC_URI = "status/restart";
    private static final String FORCE_SHUTDOWN_PPC_URI = "status/forceShutdown";
    /**
     * The same streaming and buffered paths are posted both to the ARM and to the Trident.
     */
    private static final String SET_DATA_TO_STREAMING = "status/data/send?streaming";
    private static final String SET_DATA_TO_BUFFERED = "status/data/send?buffered";
    /**
     * startKonqueror claims key control for the PPC before launching the browser; killKonqueror
     * hands it back to the ARM afterwards.
     */
    private static final String SET_KEYCONTROL_ARM = "status/keycontrol?arm";
    private static final String SET_KEYCONTROL_PPC = "status/keycontrol?ppc";
    /**
     * Acknowledgement path posted to the host that served a data grab, with the received content
     * length as the body.
     */
    private static final String DATA_ACKNOWLEDGE = "data/ack/";
    /**
     * Command names handed to execCommand to launch and stop the browser.
     */
    private static final String START_KONQUEROR = "start_konqueror";
    private static final String KILL_KONQUEROR = "kill_konqueror";
    /**
     * Poll interval of waitForAcquisitionManagerToBeReady; each pass also grabs data again.
     */
    private static final int SLEEP_TIME_WAIT_FOR_ACQ_MANAGER = 60000; /*milliseconds*/
    /**
     * Mount entries FileHelper checks to tell whether each media device is mounted and whether it
     * is EXT3.
     */
    private static final String MEDIA_IDE_ID = "/dev/hda1 on /mnt/ide";
    private static final String MEDIA_COMPACTFLASH_ID = "/dev/hdc1 on /mnt/cf";
    private static final String LOG_INIT_DIRECTORY = "/var/logs";
    /**
     * Periods for the shared Timer tasks (heartbeat, heap check, status); the Trident streaming
     * period is used with its own Timer in addTridentStreamingTask.
     */
    protected static final long DEFAULT_HEARTBEAT_TIME     = 5000L;    /*ms*/
    protected static final long DEFAULT_GC_CHECK_TIME      = 5000L;    /*ms*/
    protected static final long DEFAULT_STATUS_TIME        = 11000L;   /*ms*/
    protected static final long DEFAULT_TRIDENT_STREAMING_TIME = 60000L;  /*ms*/

    /**
     * Fixed four-byte payload of every heartbeat datagram.
     */
    protected static final byte[] HEART_BEAT = new byte[]{ (byte)0xfe, (byte)0xdc, (byte)0xba, (byte)0x98 };
    /**
     * Divisor that splits a Trident serial number into the last two address octets.
     */
    private static final int    OCTET_SIZE           = 256;    
    private static final String POST = "POST";
    /**
     * Read by the heartbeat: while true and the store is not valid, heartbeats keep going. Set
     * true by interactive and communication start-up, false by exitUI.
     */
    private boolean m_allowUserTimeToFixStoreProblems = false;
    /**
     * Taken from the startup message; null until processStartupInfo runs, which is why exitUI
     * checks for null before isCommunication and isBuffered call equals on it.
     */
    private Token m_runningMode;
    /**
     * Holds the key-pressed flag; isInteractive dereferences it, so preInitialize has to set it
     * before body runs.
     */
    private StartupInfo m_startupInfo;
    /**
     * Zero means no Trident is attached; every Trident URL, data source, grab and post is gated on
     * a non-zero value.
     */
    private int m_tridentSerialNumber;
    /**
     * Polled by TridentStreamingTimerTask; cleared by setDataToBuffered and set again by
     * startTellingTridentToStream.
     */
    private boolean m_tellTridentToStream = true;
    /**
     * Outcome of the last Trident streaming POST, passed to sendUrl as its logError flag so that
     * only the first failure after a success is logged at error level.
     */
    private boolean m_lastTridentStreamPostSuccessful = false;
    /**
     * Single heartbeat task, created lazily by getHeart and shared by the Timer schedule and by
     * powerDown, which sends one extra beat through it.
     */
    private HeartbeatTimerTask m_heart;

    /**
     * Construct all common objects
     */
    protected void createCommonConfigObjects() {
        // Creates the configuration singletons used by the rest of start-up; the store owner is
        // created separately in createStoreResourceOwner.
        GeneralResourceOwner.createInstance();
        CommunicationsResourceOwner.createInstance();
        SecurityResourceOwner.createInstance();
        PlaybackResourceOwner.createInstance();
        ArmResourceOwner.createInstance();
        DSPResourceOwner.createInstance();
        PowerManagerResourceOwner.createInstance();
        ConfigPageResourceOwner.createInstance();
        NetworkResourceOwner.createInstance();
        StreamingDataResourceOwner.createInstance();
        SerialPortOneResourceOwner.createInstance();
        SerialPortTwoResourceOwner.createInstance();
        DiscoveryResourceOwner.createInstance();
        TDMAResourceOwner.createInstance();
    }

    /**
     * Creates the <code>ApolloStatus</code> object, with mediaExists taken from the store configuration,
     * and schedules its periodic update.
     */
    protected void createApolloStatusObject() {
        boolean mediaExists = StoreResourceOwner.instance().storeMediaExists();
        ApolloStatus status = new ApolloStatus(mediaExists);
        // The ApolloStatus constructor has already posted once, the task's constructor runs one
        // update, and the Timer then repeats it every DEFAULT_STATUS_TIME starting immediately.
        getTimer().schedule(new ApolloStatusTimerTask(status), 0, DEFAULT_STATUS_TIME);
    }
    
    protected void createTaurusMenuFactory() {
        TaurusMenuFactory.createInstance();
    }
    
    protected void createStoreResourceOwner() {
        TaurusStoreResourceOwner.createInstance();
    }

    /**
     * creates an instance of the NetworkingStatus class
     */
    protected void createNetworkingStatusObject() {
        NetworkingStatus.createInstance();
    }
    
    /**
     * Construct objects specific to this type
     */
    protected void createRelatedObjs() {
        // Configuration owners come before the status object, which reads store configuration when
        // it is built.
        createCommonConfigObjects();
        createStoreResourceOwner();
        createTaurusMenuFactory();

        // NetworkingStatus has to exist before createApolloStatusObject, whose timer task reads it
        // in its constructor.
        createNetworkingStatusObject();
        createApolloStatusObject();
    }

    protected void preInitialize() {
        // Daemon Timer shared by the heartbeat, heap-check and status tasks, so it never keeps the
        // JVM alive on its own.
        setTimer(new Timer(true));
        
        // The heartbeat is started before the startup info is requested
        addHeartBeatTask();
        addHeapMemoryTask();
        
        // Up to STARTUP_RETRIES GETs; null covers no reply, an unreadable RDF body, or a missing
        // running mode or key state.
        m_startupInfo = getAndProcessStartupInfo();
        if (m_startupInfo == null) {
            // Without startup info no mode can be chosen, so the error reason goes to the ARM, the
            // store is closed and the process exits with status 1.
            sendPowerDownAlert(PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_ERROR_ON_STARTUP);
            closeStore();
            Log.fatal(this, 79, "Can't get startup info exiting ...");
            System.exit(1);
        }
    }

    /**
     * Creates the related objects and starts in the mode given by the startup info.
     */
    public void body() {
        try {
            // Configuration and status objects come first; the acquisition manager and the file
            // log follow before any mode runs.
            createRelatedObjs();

            openAcquisitionManager();
            installFileLog("MissionControlTaurus");

            // A pressed key wins over the running mode; when neither the key nor a known mode
            // applies, body returns without starting anything.
            if (isInteractive()) {
                interactive();
            } else if (isCommunication()) {
                communication();
            } else if (isBuffered()) {
                buffered();
            }
        } catch(Exception e) {
            // Any exception from start-up is logged here and body returns.
            Log.error(this, 84, "Uncaught exception in body method.", e);
        }
    }

    protected Token getPowerUpMode() {
        // Buffered and any other mode fall through to null.
        if (isInteractive()) {
            return PredefinedTokens.NMX_ALERT_POWERUP_MODE_INTERACTIVE;
        } else if (isCommunication()) {
            return PredefinedTokens.NMX_ALERT_POWERUP_MODE_ALWAYS_ON;
        } else {
            return null;    
        }
    }

    protected void postStoreOpen() {
        // Data requests go to the ARM by default; a Trident band gets its own server URL, derived
        // from the Trident serial number.
        AcquisitionManager.instance().setDefaultBandServer(getArmUri());

        if (isTridentAttached()) {
            AcquisitionManager.instance().addBandServer(new BandId(getTridentDataSource()), getTridentArmUrl());
        }
    }

    private boolean isInteractive() {
        return m_startupInfo.isKeyPressed();
    }

    protected InstrumentId createDataSource() {
        // The Throwable only puts the call stack into the log; the fallback serial is 0.
        Log.error(this, 101, "Using Serial Number 0!", new Throwable("Using Serial Number 0!"));
        return new InstrumentId(InstrumentId.TAURUS, 0);
    }    

    public InstrumentId getMetadataSourceFilter() {
        // Metadata is filtered by the instrument id, not by the data source.
        return getInstrumentId();
    }

    public int getSerialNumber() {
        InstrumentId instrument = getDataSource();
        return instrument.getSerial();
    }

    public void resetStore() {
        try {
            if (Log.isInfo()) {
                Log.info(this, 69, "Resetting the Store...");
            }

            // ARM and Trident are told to buffer before the store closes, so nothing is streamed
            // while it is down.
            setDataToBuffered();

            closeAndReopenStore();

            // Streaming resumes, including the Trident, and then metadata for each source is
            // loaded again into the reopened store.
            setDataToStreaming(true);
            getMetadataFromArm(getDataSource());
            if (isTridentAttached()) {
                getMetadataFromArm(getTridentDataSource());
            }
        } catch(Exception e) {
            if (Log.isError()) {
                Log.error(this, 70, "Error Resetting Store, exiting...", e);
            }
            // On any failure the UI is exited, which may power the unit down depending on the
            // running mode.
            exitUI();
        }
        if (Log.isInfo()) {
            Log.info(this, 71, "Finished resetting the Store.");
        }
    }

    public boolean hasSerialPort() {
        return true;
    }

    /**
     * Starts the UI
     */
    public void startUI() {
        // startKonqueror asks the ARM for key control itself; the UI timeout is started even if
        // the browser was not launched.
        startKonqueror();
        startUITimeOut();
    }

    public void timeoutUI() {
        // Called by ExitUiTimerTask when the UI timeout expires.
        exitUI();
    }

    /**
     * Exits from the UI.  In communication mode konqueror is killed and the unit
     * stays on; in all other cases it is set up for buffered mode and powered down.
     */
    public synchronized void exitUI() {
    	if (Log.isVerbose()) {
    		Log.verbose(this, 3, "Exiting from the UI ...");
    	}
    	
    	// Cleared first so the heartbeat stops excusing an invalid store during shutdown.
    	setAllowUserTimeToFixStoreProblems(false); /*no longer allow time to fix store problems*/

    	// shutdown PPC according to the running mode
    	if (getRunningMode() == null)
    	{
    		if (Log.isError()) {
                Log.error(this, 5, "Null running mode powering down");
            }
	        // The null case has to be tested first because isCommunication and isBuffered call
	        // equals on the running mode.
	        killKonquerorAndPowerDown();	    		
    	}
    	else if (isCommunication())
    	{
    		if (Log.isDebug()) {
	            Log.debug(this, 4, "Running on mode, killing konqueror, but staying on");
	        }
	        // In communication mode the unit keeps running; only the browser is stopped and key
	        // control returned to the ARM.
	        killKonqueror();
    	}
    	else if (isBuffered())
    	{
    		if (Log.isDebug()) {
	            Log.debug(this, 63, 
                          "Interactive mode, killing konqueror, switching to buffered, powering down");
	        }
	        killKonquerorAndPowerDown();    	            		    		
    	}
    	else	// unknown running mode: powering down
    	{
    		if (Log.isError()) {
                Log.error(this, 6, "Unknown running mode: " + getRunningMode() 
                            + "powering down");
            }
	        // Any running mode other than communication or buffered lands here and powers down.
	        killKonquerorAndPowerDown();	    		
    	}
    }

    /**
     * Find out if the IDE is installed (regardless of whether or not it is formatted) 
     * and mounted.
     * @return A <code>boolean</code> that is true if the IDE is installed
     */
    public boolean isIDEInstalled() {
        return FileHelper.isDeviceMounted(MEDIA_IDE_ID);
    }

    /**
     * Find out if the CompactFlash is installed (regardless of whether or not it is formatted)
     * and mounted.
     * @return A <code>boolean</code> that is true if the CompactFlash is installed 
     */
    public boolean isCompactFlashInstalled() {
        return FileHelper.isDeviceMounted(MEDIA_COMPACTFLASH_ID);
    }

    /**
     * Find out if the IDE is formatted as an EXT3 file system.
     * @return A <code>boolean</code> that is true if the IDE is formatted as an EXT3 file system 
     */
    public boolean isIDEExt3() {
        return FileHelper.isExt3(MEDIA_IDE_ID);
    }

    /**
     * Find out if the CompactFlash is formatted as an EXT3 file system.
     * @return A <code>boolean</code> that is true if the CompactFlash is formatted as an EXT3 file system
     */
    public boolean isCompactFlashExt3() {
        return FileHelper.isExt3(MEDIA_COMPACTFLASH_ID);
    }

    /**
     * Set things up for buffered mode and power down
     */
    private void powerDown(String powerDownURI) {
        // Order: buffer first, send the alert while the store is open, close the store, return key
        // control, then post the restart or forced-shutdown path. The ARM reply is not checked,
        // and the process exits with status 0.
        setDataToBuffered();

        sendPowerDownAlert(calculatePowerDownReason(powerDownURI));
        closeStore();

        killKonqueror();
        postUrlToArm(powerDownURI);

        System.exit(0);
    }

    /* Closes the store and asks to be powered down */
    private void shutdown() {
        // powerDown() may not return: it exits on any reply other than 403, and on 403 switches to
        // interactive mode.
        closeStore();
        powerDown();
    }

    /**
     * Calculates what powerDown reason to send to the ARM depending on the powerDownURI
     * @param powerDownURI A <code>String</code> representing what URI was requested to be powered down from
     * @return A <code>Token</code> representing the reason to power down
     */
    private Token calculatePowerDownReason(String powerDownURI) {
    	Token powerDownReason = null;
    	
    	// == compares references, so only the exact constants passed by restart and forceShutdown
    	// match; any other string, even one with equal content, gets the Unknown token.
    	if (powerDownURI == RESTART_PPC_URI) {
    		powerDownReason = PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_RESTART;
    	} else if (powerDownURI == FORCE_SHUTDOWN_PPC_URI) {
        	powerDownReason = PredefinedTokens.NMX_ALERT_POWERDOWN_REASON_FORCED;
    	} 
    	else {
    		powerDownReason = new LookupToken("Unknown");
    	}
    	
		return powerDownReason;
    }
    
    /**
     * Set things up for buffered mode and power down
     */
    private void killKonquerorAndPowerDown() {
        // Streaming is stopped before the wait, so the ARM buffers its data from here on.
        setDataToBuffered();

        // need to wait until acquisition manager in ready state before closing store
        waitForAcquisitionManagerToBeReady();
        // Reaching this line can take several 60 s passes if the acquisition manager is not yet
        // ready.
        closeStore();

        killKonqueror();
        // Key control is already back with the ARM before the power-down request; a 403 reply
        // restarts interactive mode from here.
        powerDown();
    }

    /**
     * Determine if we are running in buffered mode
     * @return A <code>boolean</code> that is true if the running mode is buffered
     */
    private boolean isBuffered() {
        // Throws NullPointerException when the running mode is null.
        if(getRunningMode().equals(PredefinedTokens.NMX_STATUS_RUNNING_MODE_BUFFERED)) {
            return true;
        }
        return false;
    }

    /**
     * Determine if we are running in communication mode
     * @return A <code>boolean</code> that is true if the running mode is communication
     */
    private boolean isCommunication() {
        if(getRunningMode().equals(PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION)) {
            return true;
        }
        return false;
    }

    protected StartupInfo getAndProcessStartupInfo() {
        // Null here means every attempt failed.
        InputStream startupInfo = getStartupInfo();
        if (startupInfo == null) {
            return null;
        }
        try {
            // Any parse or cast error in the triples becomes null, which preInitialize treats as
            // fatal.
            List triples = readBRDF(startupInfo);
            return processStartupInfo(triples);
        } catch (Exception e) {
            Log.error(this, 80, "Got error reading binary RDF in startup message", e);
            return null;
        }
    }

    /**
     * Extracts the startup information and sets the running mode and data source.
     * @param triples Comes from ARM
     * @return the startup information, or null if the running mode or key state is missing
     */
    protected StartupInfo processStartupInfo(List triples) {
        // The cast assumes the object is a Token; any other type throws ClassCastException, which
        // getAndProcessStartupInfo catches.
        Token runningMode = (Token)findTriple(triples, PredefinedTokens.RESOURCE_RUNNING_MODE);
        if (runningMode == null) {
            return null;
        }
        // The running mode is stored even when the key state turns out to be missing and null is
        // returned.
        setRunningMode(runningMode);
        InstrumentId instId = (InstrumentId)findTriple(triples, PredefinedTokens.RESOURCE_SERIAL_NUMBER);
        if (instId == null) {
            // A missing serial number is not fatal; createDataSource logs the problem and falls
            // back to serial 0.
            Log.warning(this, 82, "Problem getting datasource, using 0");
            setDataSource(createDataSource());
        } else {
            setDataSource(instId);
        }
        Boolean keyPressed = (Boolean)findTriple(triples, PredefinedTokens.RESOURCE_DIGITIZER_ARM_KEY_PRESSED);
        // Without the key state body cannot choose between interactive and the running mode, so
        // the whole result is null.
        if (keyPressed == null) {
            return null;
        }
        return new StartupInfo(keyPressed.booleanValue());
    }

    protected Object findTriple(List triples, Token subject) {
        // Linear scan that returns the object of the first triple whose subject matches, so later
        // duplicates are ignored. It returns null with a warning when nothing matches, and callers
        // check for that.
        Iterator i = triples.iterator();
        while (i.hasNext()) {
            NPTriple triple = (NPTriple) i.next();
            if (triple.getNPSubject().equals(subject)) {
                return triple.getRdfObject();
            }
        }
        if (Log.isWarning()) {
            Log.warning(this, 81, "Couldn't find triple with subject: " + subject);
        }
        return null;
    }

    protected List readBRDF(InputStream brdf) throws IOException {
        // The body size comes from available() before reading; triples are read from the shared
        // DataInputStream until their summed sizes reach it.
        DataInput stream = new DataInputStream(brdf);
        int bytesRead = 0;
        int bodySize = brdf.available();
        List triples = new ArrayList();
        while (bytesRead < bodySize) {
            NPTriple triple = new NPTriple(stream);
            // For example, available() of 40 and triples of 16 and 24 bytes give two triples and
            // end the loop at exactly 40.
            bytesRead += triple.size();
            triples.add(triple);
        }
        return triples;
    }

    protected InputStream getStartupInfo() {
        // Every attempt sleeps 250 ms, including the one that succeeds, and a warning is logged
        // from the second attempt on. With STARTUP_RETRIES of 5 the worst case is five GETs and
        // about 1.25 s of sleep plus request time.
        int timesToTry = 0;
        InputStream startupInfo = null;
        do {
            startupInfo = getUrlFromArm(STARTUP_URI);
            if (timesToTry > 0 && Log.isWarning()) {
                Log.warning(this, 78, "Trying again to get the startup info ...");
            }
            timesToTry++;
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Don't care
            }
        } while (timesToTry<STARTUP_RETRIES && startupInfo==null);
        
        return startupInfo;        
    }

    private void communication() {
        if (Log.isInfo()) {
            Log.info(this, 17, "Starting in Communication mode...");
        }
        // Lets heartbeats continue while the store is invalid, so a user can repair it through the
        // UI.
        setAllowUserTimeToFixStoreProblems(true); /*allow time to fix store problems*/

        startEthernet();
        // Store opening and server start run in parallel; data is grabbed only after the store
        // thread has been waited for.
        Thread openingStore = openStoreInDifferentThread();
        Thread startingServer = new Thread("Server") {
            public void run() {
                startServer();
            }
        };
        startingServer.start();

        waitForThread(openingStore, WAIT_TIL_THREAD_ENDS);

        try {
            // On failure the unit shuts down: the store is closed and a power-down is requested.
            grabInitialDataFromArm();
        } catch(Exception e) {
            Log.error(this, 102, "Could not grab initial data", e);
            shutdown();
            return;
        }
        // Trident data is fetched in the background, and that thread starts Trident streaming and
        // its periodic task itself, which is why the streaming call below passes false.
        grabTridentDataOnDifferentThread(true);
        waitForThread(startingServer, WAIT_TIL_THREAD_ENDS);        
        // Only the ARM is told to stream here.
        setDataToStreaming(false);
    }
    
    private void buffered() {
        if (Log.isInfo()) {
            Log.info(this, 19, "Starting in Buffered mode...");
        }
        // The store is opened on this thread; buffered mode starts no server or UI.
        openStore();
        try {
            grabInitialDataFromArm();
        } catch(Exception e) {
            // A failed grab is only logged; the power-down request follows either way.
            Log.error(this, 101, "Could not grab initial data", e);
            
        }
        // shutdown asks the ARM to power down; a 403 reply turns this into an interactive
        // start-up.
        shutdown();
    }

    private void interactive() {
        if (Log.isInfo()) {
            Log.info(this, 35, "Starting interactive mode...");
        }
        setAllowUserTimeToFixStoreProblems(true); /*allow time to fix store problems*/

        startEthernet();
        Thread openingStore = openStoreInDifferentThread();
        // Server and browser share one thread, so the browser starts only after startServer
        // returns.
        Thread startingServerAndKonqueror = new Thread("Server_Konq") {
            public void run() {
                startServer();
                startUI();
            }
        };
        startingServerAndKonqueror.start();

        waitForThread(openingStore, WAIT_TIL_THREAD_ENDS);

        try {
            grabInitialDataFromArm();
        } catch(Exception e) {
            Log.error(this, 102, "Could not grab initial data", e);
            shutdown();
            return;
        }
        waitForThread(startingServerAndKonqueror, WAIT_TIL_THREAD_ENDS);
        // Trident data is not grabbed in this mode, but passing true still tells an attached
        // Trident to stream and sets m_tellTridentToStream.
        setDataToStreaming(true);
    }
    
    /**
     * Requests the SOH and log metadata from the ARM
     */
    void getMetadataFromArm(InstrumentId dataSource) {
        try {
            // Two separate band requests, SOH metadata and then log metadata; a failed first
            // request does not stop the second.
            DataRequest request = new DataRequest(new BandId(dataSource, PredefinedTokens.BAND_SOH_ARM_META));
            DataResponse response = AcquisitionManager.instance().getData(request, false);
            if (response == null || !response.isOk()) {
                // A code of -1 in the log means no response object came back at all.
                Log.warning(this, 94,
                            "Could not get soh metadata from ARM: " + (response == null ? -1 : response.getResponseCode()));
            }

            request = new DataRequest(new BandId(dataSource, PredefinedTokens.BAND_LOG_ARM_META));
            response = AcquisitionManager.instance().getData(request, false);
            if (response == null || !response.isOk()) {
                Log.warning(this, 95,
                            "Could not get log metadata from ARM: " + (response == null ? -1 : response.getResponseCode()));
            }
        } catch(Exception e) {
            // Exceptions only produce a warning; callers carry on as if the metadata had arrived.
            Log.warning(this, 93, "Could not get metadata from ARM", e);
        }
    }

    /**
     * Let arm know should buffer its data (do not send unit data streams back to this server).
     */
    private void setDataToBuffered() {
        // Nothing is posted while the store is read only, matching grabInitialDataFromArm, which
        // takes no data in that case.
        if (!isStoreReadOnly()) {
            postUrlToArm(SET_DATA_TO_BUFFERED);

            if (isTridentAttached()) {
                // The flag is cleared before the post, so the Trident streaming task stops sending
                // streaming requests.
                stopTellingTridentToStream();
                postUrlToTrident(SET_DATA_TO_BUFFERED);
            }
        }
    }

    /**
     * Let arm know should start sending unit data streams back to this server.
     */
    private void setDataToStreaming(boolean tellTrident) {
        if (!isStoreReadOnly()) {
            postUrlToArm(SET_DATA_TO_STREAMING);

            if (tellTrident && isTridentAttached()) {
                // With tellTrident false the Trident is left to the background grab thread, as in
                // communication mode.
                startTellingTridentToStream();
            }
        }
    }

    /**
     * Let the Trident know it should start sending data streams back to this server.
     */
    protected void sendStreamingToTrident() {
        if (isTridentAttached()) {
            // logError is the previous outcome: after a success a failure is logged as an error
            // and later failures only at verbose level. The flag starts false, so a first failure
            // is verbose.
            int rc = sendUrl(getTridentArmUrl(), SET_DATA_TO_STREAMING, POST, null, m_lastTridentStreamPostSuccessful);
            // Only exactly 200 counts as success here, not the whole 2xx range.
            m_lastTridentStreamPostSuccessful = (rc == 200);
        }
    }

    /**
     * returns whether a Trident is attached
     */
    private boolean isTridentAttached() {
        return (getTridentSerialNumber() != 0);
    }
    
    /**
     * Stop the konqueror browser window.
     */
    protected void killKonqueror() {
        try {
            if (Log.isVerbose()) {
                Log.verbose(this, 45, "Stopping konqueror...");
            }
            // Key control goes back to the ARM after the kill command; an IOException from the
            // command skips that post.
            execCommand(KILL_KONQUEROR);
            postUrlToArm(SET_KEYCONTROL_ARM);
            if (Log.isVerbose()) {
                Log.verbose(this, 46, "Konqueror stopped.");
            }
        } catch(IOException e) {
            if (Log.isError()) {
                Log.error(this, 47, "Konqueror stopping got exception: ", e);
            }
        }
    }

    /**
     * Start the konqueror browser window.
     */
    protected void startKonqueror() {
        try {
            if (Log.isVerbose()) {
                Log.verbose(this, 48, "Starting konqueror...");
            }
            // The browser starts only if the ARM grants key control with a 2xx reply; a code of 0
            // from a failed request also stops it.
            int responseCode = postUrlToArm(SET_KEYCONTROL_PPC);
            if (!isResponseCodeGood(responseCode)) {
                if (Log.isError()) {
                    Log.error(this, 66,
                              "Not starting konqueror got responseCode" + responseCode
                              + " while sending get keycontrol from ARM.");
                }
                return;
            }
            execCommand(START_KONQUEROR);
            if (Log.isVerbose()) {
                Log.verbose(this, 49, "Konqueror started.");
            }
        } catch(IOException e) {
            if (Log.isError()) {
                Log.error(this, 50, "Konqueror starting got exception: ", e);
            }
        }
    }

    private void startEthernet() {
        // Nothing to set up here
    }

    private String createUrl(String base, String relativeUrl) {
        // Plain concatenation: the base ends with a slash from getUrl and the relative paths have
        // none at the start.
        return base + relativeUrl;
    }

    /**
     * @param path - the URL relative to the host
     * @return int - The response code of the post, or 0 if it could not be sent
     */
    private int postUrl(String host, String path, String content) {
        // These posts always log failures at error level.
        return sendUrl(host, path, POST, content, true);
    }

    int postUrlToArm(String path, String content) {
        return postUrl(getTaurusArmUrl(), path, content);
    }

    int postUrlToArm(String uri) {
        return postUrlToArm(uri, null);
    }
    
    int postUrlToTrident(String uri, String content) {
        return postUrl(getTridentArmUrl(), uri, content);
    }

    int postUrlToTrident(String uri) {
        return postUrlToTrident(uri, null);
    }

    private int sendUrl(String baseURI, String uri, String method, String content, boolean logError) {
        int responseCode = 0;
        // The loop exists only to retry 503 (Service Unavailable) every 500 ms, with no limit; any
        // other code ends it after one log line. Returns 0 when an exception occurs before a code
        // is read.
        try {
            while (true) {
                if (Log.isVerbose()) {
                    Log.verbose(this, 28, method + "ing " + uri + " to ARM: " + baseURI);
                }

                HttpClient httpClient = new HttpClient(createUrl(baseURI, uri));
                // Every request goes out as a POST; the method argument only appears in log text.
                httpClient.post(content);
                responseCode = httpClient.getResponseCode();
                String responseMsg = httpClient.getResponseMessage();
                if (responseCode == 503) {
                    if (Log.isVerbose()) {
                        Log.verbose(this, 30, "Got " + responseMsg + " trying again...");
                    }
                    
                    sleep(500);
                    continue;
                }
                
                if (isResponseCodeGood(responseCode)) {
                    if (Log.isDebug()) {
                        Log.debug(this, 32, method + " sent " + uri + " to ARM: " + baseURI 
                            + " (" +  responseCode + ") " + responseMsg);
                    }
                    break;
                }
                
                if (Log.isError()) {
                    Log.error(this, 31, responseCode + " " + responseMsg 
                                                + " for " + uri + " from ARM: " + baseURI);
                }
                break;
            }

        } catch (MalformedURLException e) {
            // Malformed URLs are logged at error level whether or not logError is set.
            if (Log.isError()) {
                Log.error(this, 33, "Can't create URL for " + createUrl(baseURI, uri), e);
            }
        } catch (Exception e) {
            // Other failures are logged as errors only when logError is true; otherwise just the
            // message is logged at verbose level.
            if (logError && Log.isError()) {
                Log.error(this, 34, "Got error while " + method + "ing " + uri 
                                        + " to ARM: " + baseURI, e);
            } else if (Log.isVerbose()) {
                Log.verbose(this, 34, "Got error while " + method + "ing " + uri 
                                        + " to ARM: " + baseURI + ": " + e.getMessage());
            }
        }
        return responseCode;
    }

    protected boolean isResponseCodeGood(int responseCode) {
        // Any code from 200 through 299 inclusive counts as good.
        return responseCode >= 200 && responseCode <= 299;
    }

    /**@param path - the URL relative to the ARM.
       @return The response body, or null if the request failed or the response code is not 2xx
    */
    private InputStream getUrlFromArm(String path) {
        HttpClient httpClient;
        try {
            // The URL is built in its own try so that a bad URL is reported apart from a failed
            // request.
            httpClient = new HttpClient(createUrl(getTaurusArmUrl(), path));
        } 
        catch (Exception e) {
            if (Log.isError()) {
                Log.error(this, 41, "Can't create URL for " + path + ".  ", e);
            }
            return null;
        }
        
        try {
            if (Log.isVerbose()) {
                Log.verbose(this, 42, "Getting from ARM: " + path);
            }
            httpClient.get();
            
            int responseCode = httpClient.getResponseCode();
            // The body stream is fetched before the code is checked and dropped when the code is
            // outside 2xx.
            InputStream results = httpClient.getResponseBodyAsStream();
            if ((responseCode < 200) || responseCode > 299) {
                return null;
            }
            return results;                  
            
        } catch (Exception e) {
            if (Log.isError()) {
                Log.error(this, 44, "Can't get " + path + ": ", e);
            }
            return null;
        }
    }

    private void startUITimeOut() {       
        // Arms the UI timeout with the configured milliseconds; when it expires the task calls
        // timeoutUI.
        UITimeoutTimer.update(new ExitUiTimerTask(),
                              GeneralResourceOwner.instance().getUITimeOutInMilliSeconds());
    }
    
    protected void startDiscovery() {
        // Discovery starts only when networking is not disabled in the configuration.
        if(!NetworkResourceOwner.instance().isNetworkDisabled() ) {
            super.startDiscovery();
        }
    }
    
    private void grabInitialDataFromArm() {
        // With a read-only store, subsystems start without any data grab or metadata load.
        if (isStoreReadOnly()) {
            startSubSystems();
            Log.info(this, 92, "Not getting any data.  Store is read only or no arm");
            return;
        }
        

        // Grabs up to GRAB_DATA_RETRIES times, then blocks until the acquisition manager is ready
        // before requesting metadata.
        grabDataTryingMultipleTimes(getDataSource());
        waitForAcquisitionManagerToBeReady();
        getMetadataFromArm(getDataSource());
        // Periodic processing runs once by hand after the initial load.
        AcquisitionManager.instance().periodicProcessing();
    }
    

    private Thread grabTridentDataOnDifferentThread(final boolean startStreamingWhenComplete) {
        // Returns the started thread, or null when no Trident is attached.
        if (isTridentAttached()) {
            Thread thread = new Thread("TridentDataGrab") {
                public void run() {
                    grabDataTryingMultipleTimes(getTridentDataSource());
                    getMetadataFromArm(getTridentDataSource());
                    AcquisitionManager.instance().periodicProcessing();
                    
                    if (startStreamingWhenComplete) {                    
                        startTellingTridentToStream();
                        addTridentStreamingTask(); /*if we don't see trident, we don't try to stream*/
                    }
                }
            };
            thread.start();
            return thread;
        }
        return null;
    }
    
    void grabDataTryingMultipleTimes(InstrumentId dataSource) {
        // Example with a failing source: try 1 fails, the counter becomes 1 and a warning is
        // logged; try 2 fails, the counter becomes 2 and the loop ends without a second warning.
        // The failure is not reported to the caller.
        int grabDataTry = 0;
        do {
            if (grabData(dataSource)) {
                break;
            }
            if (++grabDataTry < GRAB_DATA_RETRIES && Log.isWarning()) {
                Log.warning(this, 77, "Trying to get the data again for " + dataSource);
            }
        } while (grabDataTry < GRAB_DATA_RETRIES);        
    }


    /**
     * If the queue is not ready this will block until it is
     */
    private void waitForAcquisitionManagerToBeReady() {
        // Each pass sleeps 60 s first and then grabs again from the ARM and any Trident; the
        // number of passes has no upper bound.
        while (!AcquisitionManager.instance().isReady()) {
            try {
                Thread.sleep(SLEEP_TIME_WAIT_FOR_ACQ_MANAGER);
            } catch (InterruptedException e) {
                // Don't care
            }
            grabDataTryingMultipleTimes(getDataSource());
            if (isTridentAttached()) {
                grabDataTryingMultipleTimes(getTridentDataSource());
            }
        }        
    }
    
    
    /**
     * Grabs the data from the ARM and, if any was received, acknowledges it to the host it came from.
     * 
     * false if could not obtain arm data, true otherwise
     */
    private boolean grabData(InstrumentId dataSource) {
        try {            
            DataRequest aDataRequest = new DataRequest(new BandId(dataSource));
            // The request is sent through the acquisition manager with its second argument false,
            // as in getMetadataFromArm.
            DataResponse aDataResponse = AcquisitionManager.instance().getData(aDataRequest, false);
            if(aDataResponse == null) {
                return false;
            }
            
            if (Log.isInfo()) {
                Log.info(this, 21,
                         "Data grab from ARM " + dataSource + " complete: " + aDataResponse.getContentLength()
                         + " bytes received and packets processed: "
                         + aDataResponse.getNumPackets());
            }
            // Subsystems start after any non-null response, even an empty one with nothing to
            // acknowledge.
            startSubSystems();
            // Zero packets or zero bytes count as failure, so grabDataTryingMultipleTimes tries
            // again.
            if((aDataResponse.getNumPackets() <= 0)  ||  aDataResponse.getContentLength() <= 0) {
                return false;
            }
            // The acknowledgement goes to the host named in the response, which may be a Trident
            // rather than the ARM, with the received byte count as its body.
            postUrl(getUrl(aDataResponse.getHost()), DATA_ACKNOWLEDGE, 
                    String.valueOf(aDataResponse.getContentLength()));
            return true;
        } catch(Exception e) {
            if (Log.isError()) {
                Log.error(this, 24, "Problem grabbing data: ", e);
            }
        }
        return false;
    }

    public final String getArmUri() {
        return getTaurusArmUrl();
    }
    
    public String getTaurusArmUrl() {
        return getUrl(ARM_IP_ADDRESS);
    }

    public String getTridentArmUrl() {
        int serialNumber = getTridentSerialNumber();
        // Serials of 256 and above split into two octets: 300 gives 300/256 = 1 and 300%256 = 44,
        // so the prefix plus 1.44. Serials below 256 use a third octet of 0, so 5 gives 0.5.
        if (serialNumber >= OCTET_SIZE) {
            String thirdOctet = "" + (serialNumber / OCTET_SIZE);
            String fourthOctet = "." + (serialNumber % OCTET_SIZE);
            return getUrl(BASE_TRIDENT_IP_ADDRESS + thirdOctet + fourthOctet);
        } 
        else {
            return getUrl(BASE_TRIDENT_IP_ADDRESS + "0." + getTridentSerialNumber());    
        }
    }

    private String getUrl(String ipAddress) {
        // Always ends with a slash so relative paths can be appended directly.
        return HTTP_PROTOCOL + ipAddress + '/';
    }

    protected class ApolloStatusTimerTask extends TimerTask {
        private ApolloStatus m_status = null;

        /**
         * Constructs the <code>ApolloStatusTimerTask</code> with a passed in status object
         * @param status The <code>ApolloStatus</code> object to use
         * @throws IllegalArgumentException if status is null
         */
        public ApolloStatusTimerTask(ApolloStatus status) {
            // The constructor runs one update at once, before the Timer's first run.
            if(status == null) {
                throw new IllegalArgumentException("ApolloStatus object must not be null");
            }            
            m_status = status;
            run();
        }

        protected boolean isStoreReady() {
            // Same test as the heartbeat task's isStoreReady.
            return validStore() && NPStore.instance().isReady();
        }

        public void run() {
            try{
                // Each setter posts status itself, so a single run can post twice, once per
                // changed level.
                m_status.setStoreReady(isStoreReady());
                m_status.setEthernetStatus(NetworkingStatus.instance().getNetworkingStatus());

            } catch(Exception e) {
                Log.error(this, 1, "Failed to send status to ARM",e);
            }
        }
    }
    
    
    protected class TridentStreamingTimerTask extends TimerTask {
        public TridentStreamingTimerTask() {
            // Creating the task sends one streaming request right away if the flag is set, and the
            // Timer's zero delay sends another.
            run();
        }

        public void run() {
            // Gated by m_tellTridentToStream, so after setDataToBuffered the Timer keeps firing
            // but sends nothing.
            if (shouldKeepTellingTridentToStream()) {
                sendStreamingToTrident();
            }
        }
    }
    
    protected class HeartbeatTimerTask extends TimerTask {

        /**
         * Resolved on first use and cached once resolution succeeds; a failure leaves it null, and
         * resolution is tried again on the next beat.
         */
        private InetAddress address;
        /**
         * Bound on first use to HEART_BEAT_PORT_LOCAL; it stays null after a failed bind, in which
         * case the send in beat throws and is logged.
         */
        private DatagramSocket datagramSocket;

        public HeartbeatTimerTask() {
            // Constructing the task sends a beat at once, before preInitialize asks for the
            // startup info.
            beat();
        }

        protected boolean isStoreReady() {
            return validStore() && NPStore.instance().isReady();
        }

        public void run() {
            try{
                if(shouldSendHeartbeat()){
                    beat();
                    // Records the beat with the acquisition manager, which also supplies the
                    // since-last-heartbeat flags read in shouldSendHeartbeat.
                    AcquisitionManager.instance().setHeartbeatChecked();
                }
                else {
                    // When no beat is sent, only memory use is logged, at debug level.
                    if( Log.isDebug() ){
                        Runtime runtime = Runtime.getRuntime();
                        Log.debug(this, 500, "Memory Usage: Total: " + runtime.totalMemory() 
                                  + " Free: " + runtime.freeMemory());
                    }
                }
            } catch(Exception e) {
                Log.error(this, 1, "Heartbeat failure",e);
            }
        }

        private boolean shouldSendHeartbeat() {
            
            // A beat goes out when flushing works and data arrived or the store was active. It
            // also goes out when something excuses idle data: a read-only store, a store being
            // opened, a valid store not yet ready, or an invalid store while the user may fix it.
            // && binds tighter than ||, so the first term is flush AND (received OR active).
            AcquisitionManager acq = AcquisitionManager.instance();
            boolean isReceivedSinceLastHeartbeat = acq.isReceivedSinceLastHeartbeat();
            boolean isStoreActiveSinceLastHeartbeat = acq.isStoreActiveSinceLastHeartbeat();
            boolean isFlushSucceeded = acq.isFlushSucceeded();
            
            /*If data is not flowing the store may have problems.  While the user is allowed
             * time to fix them, heartbeats keep being sent*/

            if (isFlushSucceeded && (isReceivedSinceLastHeartbeat || isStoreActiveSinceLastHeartbeat)
                || isStoreReadOnly()
                || isOpeningStore()
                || (validStore() && !isStoreReady())
                || !validStore() && isAllowUserTimeToFixStoreProblems())
            {
            	return true;
            }
            // Severity is 4 by default and 1 when neither data arrived nor the store was active;
            // the first matching test picks the reason, so a flush failure is reported before
            // inactivity.
            int severity = 4;
            String notSendingHeartbeatReason;
            if (!isFlushSucceeded) {
                notSendingHeartbeatReason = "Flush failed";
            } else if (!isReceivedSinceLastHeartbeat && !isStoreActiveSinceLastHeartbeat) {
                severity = 1;
                notSendingHeartbeatReason = "No data received and store inactive";
            } else if (!validStore() && isAllowUserTimeToFixStoreProblems()) {
                notSendingHeartbeatReason = "Unknown reason";
            } else {
                notSendingHeartbeatReason = "Store not valid";
            }
            Log.report(this, 83, severity, "Not sending heartbeat: "+notSendingHeartbeatReason);
            return false;
        }

        protected void beat(){
            try{
                if( Log.isDebug() ){
                    Log.debug(this, 53, "Sending Heartbeat");
                    Log.debug(this, 501, "Memory Usage: Total: " 
                              + Runtime.getRuntime().totalMemory()
                              + " Free: " + Runtime.getRuntime().freeMemory());
                }
                // Sends one datagram carrying HEART_BEAT to the ARM address and port; any failure,
                // including a null socket or address, is caught and logged.
                getDatagramSocket().send(new DatagramPacket(HEART_BEAT, 
                                                            HEART_BEAT.length, 
                                                            getAddress(), 
                                                            HEART_BEAT_PORT_ARM));
            } catch(Exception e) {
                if( Log.isError() ){
                    Log.error(this, 54, "Error sending heartbeat: ", e);
                }
            }
        }

        public DatagramSocket getDatagramSocket(){
            if(datagramSocket == null) {
                try {
                    datagramSocket = new DatagramSocket(HEART_BEAT_PORT_LOCAL);
                } catch(Exception e) {
                    if( Log.isError() ){
                        Log.error(this, 56,
                                  "Error creating Datagram socket: ",e);
                    }
                }
            }
            return datagramSocket;
        }
        
        public InetAddress getAddress(){
            if(address == null) {
                try{
                    address = InetAddress.getByName(ARM_IP_ADDRESS);
                } catch (UnknownHostException e) {
                    if( Log.isError() ){
                        Log.error(this, 55, "Error creating arm address for heartbeat: ",e);
                    }
                }
            }
            return address;
        }
    }

    private void addHeartBeatTask(){
        try {
            // Schedules the shared heart task from time 0 every DEFAULT_HEARTBEAT_TIME; an
            // IllegalArgumentException gets one retry, and a second failure propagates.
            getTimer().schedule(getHeart(), 0, DEFAULT_HEARTBEAT_TIME);
        } catch (IllegalArgumentException e) {
            if (Log.isWarning()) {
                Log.warning(this, 57, "Problem starting heartbeat, trying again ...", e);
            }
            getTimer().schedule(getHeart(), 0, DEFAULT_HEARTBEAT_TIME);
        }
    }
    
    private HeartbeatTimerTask getHeart(){
        // Created once; powerDown reuses the same instance to send its beat.
        if(m_heart == null){
            m_heart = new HeartbeatTimerTask();
        }

        return m_heart;
    }

    private void addHeapMemoryTask(){
        try {
            // One retry after IllegalArgumentException, as with the heartbeat.
            getTimer().schedule(new HeapMemoryCheckTimerTask(),
                                0,
                                DEFAULT_GC_CHECK_TIME);
        } catch (IllegalArgumentException e) {
            if (Log.isWarning()) {
                Log.warning(this, 58,
                            "Problem starting garbage collection checker, trying again ...", e);
            }
            getTimer().schedule(new HeapMemoryCheckTimerTask(),
                                0,
                                DEFAULT_GC_CHECK_TIME);            
        }
    }
    

    void addTridentStreamingTask() {
        try {
            if (isTridentAttached()) {
                // Uses its own daemon Timer rather than the shared one; only the fallback after
                // IllegalArgumentException uses getTimer(). Each call adds another periodic task.
                new Timer(true).schedule(new TridentStreamingTimerTask(), 0,
                                         DEFAULT_TRIDENT_STREAMING_TIME);
            }
        } catch (IllegalArgumentException e) {
            if (Log.isWarning()) {
                Log.warning(this, 59,
                            "Problem starting Trident Streaming Timer Task, trying again ...", e);
            }
            getTimer().schedule(new TridentStreamingTimerTask(), 0,
                                DEFAULT_TRIDENT_STREAMING_TIME);
        }
    }


    private void stopTellingTridentToStream() {
        m_tellTridentToStream = false;
    }

    void startTellingTridentToStream() {
        // The post goes out before the flag is set, and its result does not change the flag.
        sendStreamingToTrident();
        m_tellTridentToStream = true;
    }

    boolean shouldKeepTellingTridentToStream() {
        return m_tellTridentToStream;
    }


    public void deleteAndReopenStore() throws IOException {
        // After the superclass deletes and reopens the store, metadata for the main data source is
        // loaded again; Trident metadata is not.
        super.deleteAndReopenStore();
        getMetadataFromArm(getDataSource());
    }


    /**
     * Asks the ARM to power down.  If the ARM refuses (403), starts in interactive mode instead.
     */
    protected void powerDown(){
        // One heartbeat goes out first, whatever shouldSendHeartbeat would decide.
        getHeart().beat();
        if( Log.isInfo() ){
            Log.info(this, 25, "Asking to be powered down...");
        }
        // A 403 (Forbidden) reply keeps the unit up and switches to interactive mode; any other
        // code, including 0 from a failed request, exits with status 0.
        if (postUrlToArm(POWER_OFF_PPC_URI) == 403) {
            if (Log.isInfo()) {
                Log.info(this, 20, "Key pressed while processing buffer, or running mode changed to ...starting in interactive mode");
            }
            if (validStore()) {
                // The store is shut down and the acquisition manager reopened before interactive
                // start-up opens the store again.
                NPStore.instance().shutdown();
            }
            openAcquisitionManager();
            interactive();
        } else {
            System.exit(0);
        }
    }

    public Token getRunningMode() {
        return m_runningMode;
    }

    public void setRunningMode(Token runningMode) {
        m_runningMode = runningMode;
    }
    
    /**
     * The user asked to exit from the UI.  Dont power down, but tell the ARM 
     * to buffer its data, then exit.
     */    
    public synchronized void exitUINoPowerDown() {
        if (Log.isInfo()) {
            Log.info(this, 2, "Exiting: Not powering down ...");
        }
        //no data to stream to trident and tell trident to buffer its data
        setDataToBuffered();
        // The store is closed before the browser is killed and key control returned; exit status 2
        // differs from the 0 of the power-down paths and the 1 of a failed start-up.
        closeStore();
        killKonqueror();
        if (Log.isInfo()) {
            Log.info(this, 64, "Exiting from Apollo ...");
        }
        System.exit(2);
    }  
    
    public synchronized void restart() {
        if (Log.isInfo()) {
			Log.info(this, 2, "Restarting Taurus ...");
		}
		// Sends the restart reason and posts the restart path, then exits with status 0.
		powerDown(RESTART_PPC_URI);
    }
    
    public synchronized void forceShutdown() {
        if (Log.isInfo()) {
        	Log.info(this, 2, "Force Shutdown of Taurus ...");
        }
        // Sends the forced reason and posts the forced-shutdown path, then exits with status 0.
        powerDown(FORCE_SHUTDOWN_PPC_URI);
    }
    
    public void rebuildStore() {    
		try {
            if( Log.isInfo() ){
                Log.info(this, 67, "Rebuilding the store ...");
            }
            
            //in case the user changed the store directory, reset the system
            //before deleting and reopening the store
			if(validStore() && !StoreResourceOwner.instance().getStoreDirectory().equalsIgnoreCase(NPStore.instance().getStoreDirectory())){
				// The directory comparison ignores case; a reset happens only when a valid store
				// is open in a directory other than the configured one.
				resetStore();
			}
			
            // Buffering is requested again even after resetStore, which ended by switching to
            // streaming.
            setDataToBuffered();
			deleteAndReopenStore();

			// Streaming resumes for the ARM and any Trident once the rebuilt store is open.
			setDataToStreaming(true);
			
		} catch (Exception e) {
            if (Log.isError()) {
				Log.error(this, 65, "Error rebuilding Store, exiting ...", e);
			}
            // On failure exitUI decides from the running mode whether to power down.
            exitUI();
		}
		if (Log.isInfo()) {
			Log.info(this, 68, "Finished rebuilding the store.");
		}
    }
    
    public static class ExitUiTimerTask extends TimerTask {
        public void run() {
            if (Log.isVerbose()) {
                Log.verbose(this, 51, "Time out, exiting UI");
            }   
            // Goes through the MissionControl singleton, since this static class has no outer
            // instance.
            MissionControl.instance().timeoutUI();
        }
    }

    public String getInitialPage() {
        return "/pages/taurus/status.page";
    }
    
    protected File getInitLogDirectory() {
        return new File(LOG_INIT_DIRECTORY);
    }

    public boolean isAllowUserTimeToFixStoreProblems() {
        return m_allowUserTimeToFixStoreProblems;
    }

    /**
     * @param allowTimeToFixStoreProblems boolean - if we allow the user to fix problems with the store
     * in Interactive or Communication mode, the heartbeat keeps being sent while the store is not valid
     */
    public void setAllowUserTimeToFixStoreProblems(boolean allowTimeToFixStoreProblems) {
        m_allowUserTimeToFixStoreProblems = allowTimeToFixStoreProblems;
    }

    protected int getModel() {
        return 11;
    }
    
    public boolean isActive(Activatable theObject) {
        // Each Activatable decides for itself whether it applies on Taurus.
        return theObject.isActiveOnTaurus();
    }

    public class StartupInfo {
        private boolean m_keyPressed;

        public StartupInfo(boolean keyPressed) {
            setKeyPressed(keyPressed);
        }

        protected boolean isKeyPressed() {
            return m_keyPressed;
        }

        protected void setKeyPressed(boolean keyPressed) {
            m_keyPressed = keyPressed;
        }
    }

    /**
     * This inner class tracks the store, media, ethernet and sensor state and posts
     * the resulting Apollo status to the ARM whenever it changes.
     */
    protected class ApolloStatus {
        private static final String SENT_OK_STATUS = "Sent OK status to Arm";
        private static final String SENDING_OK_STATUS = "Sending OK status to Arm";
        private static final String SENT_WARNING_STATUS = "Sent Warning status to Arm";
        private static final String SENDING_WARNING_STATUS = "Sending Warning status to Arm";
        private static final String SENT_ERROR_STATUS = "Sent Error status to Arm";
        private static final String SENDING_ERROR_STATUS = "Sending Error status to Arm";
        private static final String APOLLO_OK_URI = "status/apollo?ok";
        private static final String APOLLO_WARNING_URI = "status/apollo?warning";
        private static final String APOLLO_ERROR_URI = "status/apollo?error";
        private static final String APOLLO_NO_MEDIA_ERROR = "No Media Exists";
        private static final String APOLLO_NO_ETHERNET_ERROR = "No Ethernet Link";

        private static final int APOLLO_INIT_STATUS = 0;
        private static final int APOLLO_STATUS_OK = 1;
        private static final int APOLLO_STATUS_WARNING = 2;
        private static final int APOLLO_STATUS_ERROR = 3;
        
        //init - the default
        private boolean m_mediaExists = true;
        /**
         * Starting values are store not ready and no ethernet status, so before any update the
         * level is warning unless an error applies.
         */
        protected boolean m_storeIsReady = false;
        protected NetworkingStatus.NetworkStatus m_ethernetStatus = null;
        protected SensorManager m_sensor = new SensorManager();
        /**
         * Last level the ARM accepted; the initial value matches none of the three levels, so the
         * first evaluation always posts.
         */
        protected int m_lastApolloStatusSent = APOLLO_INIT_STATUS;

        /**
         * Creates an <code>ApolloStatus</code> object. 
         * PostApolloStatusToARM is called to send an initial status to the ARM.
         * @param mediaExists the status of the media. If the media does not exist, signals ERROR to ARM.
         */
        protected ApolloStatus(boolean mediaExists) {            
            //always setMediaExists for posting to Arm
            m_mediaExists = mediaExists;
            // Posting happens in setMediaExists; ethernet status is still null at this point, so
            // the first post is a warning, or an error if media is missing or a sensor reports
            // one.
            setMediaExists(mediaExists);
        }

        /**
         * Posts the current Apollo ERROR, WARNING, or OK status to the ARM.
         */
        protected void postApolloStatusToARM() {
            // Error outranks warning: a warning is posted only when there is no error.
            boolean isError = isApolloError();
            boolean isWarning = isApolloWarning();
            //only send a status that differs from the last status sent
            if (m_lastApolloStatusSent != APOLLO_STATUS_ERROR && isError) {                
                Log.debug(this, 1, SENDING_ERROR_STATUS);                
                // The last-sent level changes only on a 2xx reply, so a failed post is retried on
                // the next setter call or timer run. For example, with OK last sent and the store
                // turning not ready, a warning is posted.
                if(isResponseCodeGood(postUrlToArm(APOLLO_ERROR_URI))) {
                    m_lastApolloStatusSent = APOLLO_STATUS_ERROR;                                
                    Log.debug(this, 2, SENT_ERROR_STATUS + ": " + getApolloErrorString());
                }

            } else if (m_lastApolloStatusSent != APOLLO_STATUS_WARNING && isWarning && !isError) {
                Log.debug(this, 3, SENDING_WARNING_STATUS);
                if(isResponseCodeGood(postUrlToArm(APOLLO_WARNING_URI))) {
                    m_lastApolloStatusSent = APOLLO_STATUS_WARNING;                                                    
                    Log.debug(this, 4, SENT_WARNING_STATUS);
                }

            } else if (m_lastApolloStatusSent != APOLLO_STATUS_OK && !isError && !isWarning) {
                Log.debug(this, 5, SENDING_OK_STATUS);
                if(isResponseCodeGood(postUrlToArm(APOLLO_OK_URI))) {
                    m_lastApolloStatusSent = APOLLO_STATUS_OK;                                                    
                    Log.debug(this, 6, SENT_OK_STATUS);
                }
            }
        }

        /**
         * @param isReady the status of the store.  If the status of the store is not ready, signals
         * WARNING to ARM.
         */
        protected void setStoreReady(boolean isReady) {
            m_storeIsReady = isReady;
            postApolloStatusToARM();
        }

        /**
         * @param mediaExists the status of the media. If the media does not exist, signals ERROR to ARM.
         */
        protected void setMediaExists(boolean mediaExists) {
            m_mediaExists = mediaExists;
            postApolloStatusToARM();
        }

        /**
         * @param status the status of the ethernet. If no link exists, signals ERROR to ARM.
         */
        protected void setEthernetStatus(NetworkingStatus.NetworkStatus status) {
            m_ethernetStatus = status;
            postApolloStatusToARM();
        }

        protected boolean isApolloWarning() {
            // A warning covers a store that is not ready or an ethernet status that is missing or
            // unknown.
            return !m_storeIsReady || m_ethernetStatus == null || m_ethernetStatus == NetworkingStatus.UNKNOWN;
        }

        protected boolean isApolloError() {
            // NetworkingStatus constants are compared by identity; the sensor check asks
            // StatusManager for the ARM URL on every call, including the extra call from
            // getApolloErrorString.
            return !m_mediaExists ||
                    (m_ethernetStatus != null && (m_ethernetStatus == NetworkingStatus.NO_LINK)) ||
                     m_sensor.isSensorError(StatusManager.instance(getArmUri()));
        }

        protected String getApolloErrorString() {
            if (!isApolloError()) {
                return "";
            }
            // Tests run in order: missing media with no ethernet status, then no link, then
            // missing media; an error caused only by a sensor gives the empty string.
            if ((m_ethernetStatus == null && !m_mediaExists)) {
                return APOLLO_NO_MEDIA_ERROR;
            } else if ((m_ethernetStatus == NetworkingStatus.NO_LINK)) {
                return APOLLO_NO_ETHERNET_ERROR;
            } else if (!m_mediaExists) {
                return APOLLO_NO_MEDIA_ERROR;
            } else {
                return "";
            }
        }
    }

    public int getTridentSerialNumber() {
        return m_tridentSerialNumber;
    }

    public void setTridentSerialNumber(int tridentSerialNumber) {
        m_tridentSerialNumber = tridentSerialNumber;
    }

    public InstrumentId getTridentDataSource() {
        if (isTridentAttached()) {
            // Trident sources use the TRIDENT305 instrument type with the Trident serial number.
            return new InstrumentId(InstrumentId.TRIDENT305, getTridentSerialNumber());
        }
        return null;
    }

    public void handleSocketException(String remoteAddr) {
        // indexOf of -1 means the address is not part of the Trident URL, so the error came from
        // another peer and is ignored; a match tells the Trident to buffer its data.
        if (remoteAddr == null || getTridentArmUrl().indexOf(remoteAddr) <= -1) {
            return;
        }
        postUrlToTrident(SET_DATA_TO_BUFFERED);
    }
}
