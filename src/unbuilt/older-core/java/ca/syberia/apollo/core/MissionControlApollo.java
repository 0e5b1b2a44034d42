/*
 * Abstract base that starts an instrument server: it parses command-line arguments, sets up
 * logging and the licence, installs a global service locator, opens a file-backed store, starts
 * acquisition, alerts and SOH generation, and runs a web server. startup calls bootstrap and then
 * the subclass's run, which chooses when to call installServiceLocator, openStore, startSubSystems
 * and startServer. Most collaborators are created lazily on first use and then shared, so the
 * acquisition manager, packet source service, config service and SOH generator are each built
 * once. Logging goes to the initial destination after bootstrap, then to file only once the
 * locator is created, then to the store (and optionally file) once the store opens, and back to
 * file only when the store closes.
 */
package ca.syberia.apollo.core;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.ApolloBandServerGatewayFactory;
import ca.syberia.apollo.core.acq.ApolloPacketRetrieverFactory;
import ca.syberia.apollo.core.acq.SohControllerPacketSource;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataCounterImpl;
import ca.syberia.apollo.core.acq.store.StoreAcquisition;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionImpl;
import ca.syberia.apollo.core.alert.AlertPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceService;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceFactory;
import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.discovery.Discovery;
import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.apollo.core.finders.StoreCreationFinder;
import ca.syberia.apollo.core.log.LogControlWorker;
import ca.syberia.apollo.core.log.LogDestinationFactory;
import ca.syberia.apollo.core.log.LogDestinationFactoryImpl;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreOpen;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.ui.ApolloMenuFactory;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.GlobalConfigServiceImpl;
import ca.syberia.field.InstrumentId;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.licence.ActualLicence;
import ca.syberia.licence.Licence;
import ca.syberia.store.FileStore;
import ca.syberia.store.Store;
import ca.syberia.util.FileHelper;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.FactoryUser;
import ca.syberia.web.FilterFactory;
import ca.syberia.web.ServletApp;
import ca.syberia.web.security.BasicAuthorizationModel;
import ca.syberia.web.security.OffSecurityService;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityOffUserAuthorization;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses supply the model, serial number, menu, service locator, filter factory, discovery,
 * config service, packet source gateway factory, init log directory and the run sequence;
 * everything else is built here.
 */
public abstract class MissionControlApollo implements SystemStatus,
		StoreControl {

	protected static final String SERIAL_NUMBER_ARGUMENT = "serialNumber";

	protected static final int NO_MATCHING_STRING = -1;

	/**
	 * Relative path, so the licence file is looked up in the process working directory.
	 */
	private static final String LICENCE_FILE = "apollo.lic";

	/**
	 * Argument keys are matched case-insensitively against the text before the first '=' of each
	 * "key=value" argument in bootstrap.
	 */
	private static final String PORT_ARGUMENT = "port";

	private static final String LOG_ARGUMENT = "log";

	private static final String ERRORLOG_ARGUMENT = "errorlog";

	private static final String RESOURCE_BASE_ARGUMENT = "resourceBase";

	private static final String DEFAULT_CONTEXT = "/";

	private static final String DEFAULT_RESOURCE_BASE = "./web";

	/**
	 * Used when no port argument is given or it parses to zero.
	 */
	private static final int DEFAULT_PORT = 80;
	
	/**
	 * Zero means unset; getPortNumber substitutes DEFAULT_PORT on first read.
	 */
	private int m_portNumber;
	
	/**
	 * Final and shared, so every startup step reports on the same monitor and isSystemStarting
	 * reads its completion.
	 */
	private final ProgressMonitor m_startupMonitor = new ProgressMonitor(
			"Apollo Startup");
	
	/**
	 * Set only after acquisition and alerts have started without throwing.
	 */
	private boolean m_subSystemsStarted = false;

	/**
	 * True while openStore runs; set before the already-open check, so it is briefly true even
	 * when nothing needs opening.
	 */
	private boolean m_openingStore = false;

	private String m_resourceBase = DEFAULT_RESOURCE_BASE;

	/**
	 * Set from the "log" argument; decides whether logging keeps going to file once the store is
	 * open.
	 */
	private boolean m_sendLogsToFile = false;

	/**
	 * Long.MIN_VALUE until bootstrap records the current time.
	 */
	private long m_startTime = Long.MIN_VALUE;

	private SecurityService m_securityService;

	private LogControlWorker m_logControl;
	
	private Licence m_licence;
	
	private ConfigServiceApollo m_configService;
	
	private PacketSourceService m_packetSourceService;
	
	private PacketSourceGatewayFactory m_packetSourceGatewayFactory;
	
	private AcquisitionManager m_acquisitionManager;
	
	private StoreAcquisition m_storeAcquisition;

	private DataCounter m_dataCounter;

	private SohControllerPacketSource m_sohControllerPacketSource;
	
	private ApolloMenuFactory m_menufactory;
	
	private SohGenerator m_sohGenerator;

	public MissionControlApollo() {
		super();
	}
	
	/**
	 * 
	 * @param packetSourceGatewayFactory the packetSourceGatewayFactory
	 */
	public MissionControlApollo(PacketSourceGatewayFactory packetSourceGatewayFactory) {
		// A factory given here takes precedence; getPacketSourceGatewayFactory is only consulted
		// when this field is still null.
		this();
		m_packetSourceGatewayFactory = packetSourceGatewayFactory;
	}
	
	/**
	 * Acquisition starts only when the store is writable and ready, and alerts only when it should
	 * exist. The finally block marks the startup monitor complete even if a step throws, so
	 * isSystemStarting turns false while the exception still propagates. openStore also calls this
	 * method when opening fails.
	 */
	protected void startSubSystems() {
		try {
			if (StoreReadOnly.not() && StoreReady.is()) {
				startupAcquisition();
			}

			if (shouldHaveStore()) {
				// start up alerts
				AlertPacketSource.instance().startProcessing();
			}

			m_subSystemsStarted = true;
			// The started flag is already true here, so an exception from SOH init leaves it set.
			getSohGenerator().init();
			
		} finally {
			markStartUpMonitorComplete();
			Log.info(this, 2, "System startup complete.");
		}

	}

	/**
	 * Sets the startup monitor to 100% complete.
	 */
	protected final void markStartUpMonitorComplete() {
		if (Log.isDebug()) {
			Log.debug(this, 3,
					"Marking startup monitor complete.");
		}
		getStartupMonitor().setPercentDone(100);
	}

	protected void stopSubSystems() {
	}

	/**
	 * Determine whether the store for this instrument should be running or not.
	 * 
	 * @return true if it should, false otherwise
	 */
	protected boolean shouldHaveStore() {
		// Default ties the decision to the store's existence; closeStore and closeAlertManager
		// rely on it.
		return storeExists();
	}

	public boolean isSubSystemsStarted() {
		return m_subSystemsStarted;
	}

	/**
	 * Points the acquisition found by StoreAcquisitionFinder at the configured store directory and
	 * enables gap requests. getAcquisitionManager may build the manager here, registering its data
	 * observers on first creation.
	 */
	protected void startupAcquisition() {
		String storeDirectory = StoreCreationFinder.get().getStoreDirectory();
		StoreAcquisitionFinder.get().setDirectoryOfFileStorage(storeDirectory);
		StoreAcquisitionFinder.get().setDoGapRequests(true);

		getAcquisitionManager().registerMetadataObserver(GlobalMetaFinder.get());
		
	}

	protected void shutdownStoreAcquisition() {
		StoreAcquisitionFinder.get().shutdown(getSohControllerPacketSource());
	}

	/**
	 * closeStore runs first so alerts, logging and acquisition stop using the store before its
	 * files are deleted. When no store exists, only acquisition is restarted and the store
	 * reopened. openStore is called without a monitor and handles its own errors.
	 */
	protected void deleteAndReopenStore() throws IOException {
		closeStore();
		if (storeExists()) {
			StoreRegistryFinder.get().getDefaultStore().delete();
			StoreRegistryFinder.get().getDefaultStore().shutdown();
		}
		restartAcquisition();
		openStore(null);
	}

	/**
	 * Closes store and reopens it. Restarts acquisition. Does not delete any
	 * data.
	 */
	protected void closeAndReopenStore() {
		// Same sequence as deleteAndReopenStore without the delete, so the existing store files
		// are reopened.
		closeStore();
		if (storeExists()) {
			StoreRegistryFinder.get().getDefaultStore().shutdown();
		}
		restartAcquisition();
		openStore(null);
	}

	/**
	 * Shutdown must precede startup so the store acquisition is reconfigured from a stopped state.
	 */
	private void restartAcquisition() {
		shutdownStoreAcquisition();
		startupAcquisition();
	}

	/**
	 * Returns the start time of the
	 * application, in milliseconds since epoch. 
	 * 
	 * @return the start time
	 */
	public long getStartTime() {
		return m_startTime;
	}

	/**
	 * Only bootstrap sets this, with System.currentTimeMillis.
	 */
	private void setStartTime(long startTime) {
		m_startTime = startTime;
	}

	/**
	 * Creates a new instance of ApolloMenuFactory.
	 */
	protected abstract ApolloMenuFactory createMenuFactory();
	protected abstract ApolloServiceLocator createServiceLocator() throws Exception;
	protected abstract boolean shouldOpenStore();
	public abstract void rebuildStore();

	/**
	 * Gets the <code>ApolloMenuFactory</code>, creating it if
	 * necessary.
	 * 
	 * @return Value of property menufactory.
	 */
	protected final ApolloMenuFactory getMenuFactory() {
		// Not synchronized; concurrent first calls could each create a factory.
		if (m_menufactory == null) {
			m_menufactory = createMenuFactory();
		}
		return m_menufactory;
	}

	/**
	 * Waits up to timeToWait milliseconds, or without limit when it is 0, as Thread.join defines.
	 * An interrupt ends the wait early and is swallowed, leaving the interrupt status cleared.
	 */
	public void waitForThread(Thread thread, int timeToWait) {
		try {
			if (Log.isDebug()) {
				Log.debug(this, 60,
						"About to join thread " + thread.getName() + "...");
			}
			thread.join(timeToWait);
			if (Log.isDebug()) {
				Log.debug(this, 61,
						"Have joined thread " + thread.getName());
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Closes the store safely.
	 */
	synchronized protected void closeStore() {
		if (shouldHaveStore()) {
			closeAlertManager();
			useFileLogsOnly();
			shutdownStoreAcquisition();
		}
	}

	/**
	 * Order is config service, SOH controller packet source, then store acquisition; each is
	 * created on demand, so building the array can create them.
	 */
	protected StoreEventListener[] getStoreEventListeners() {
		StoreEventListener[] result = new StoreEventListener[] {
				getConfigService(), getSohControllerPacketSource(),
				getStoreAcquisition() };
		return result;
	}

	/**
	 * Notifies the store event listeners that the store has been opened.
	 */
	protected void storeOpenedEvent() {
		StoreEventListener[] listeners = getStoreEventListeners();

		// A listener that throws stops the remaining notifications, and openStore's catch handles
		// the exception.
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].storeOpenedEvent();
		}
	}

	/**
	 * Gets the <code>SohControllerPacketSource</code>, creating it if
	 * necessary.
	 * 
	 * @return The SohControllerPacketSource
	 */
	protected SohControllerPacketSource getSohControllerPacketSource() {
		if (m_sohControllerPacketSource == null) {
			m_sohControllerPacketSource = createSohControllerPacketSource();
		}
		return m_sohControllerPacketSource;
	}

	public void retryOpenStore() {
		openStore(null);
	}

	/**
	 * Needs m_logControl, which only bootstrap creates, so this fails if bootstrap has not run.
	 */
	private void useFileLogsOnly() {
		m_logControl.logToFileOnly();
	}

	/**
	 * For example, "log=true" at startup gives store and file; otherwise only the store.
	 */
	private void startLoggingToStore() {
		if (isSendLogsToFile()) {
			m_logControl.logToStoreAndFile();
		} else {
			m_logControl.logToStoreOnly();
		}
	}


	/**
	 * Opens the store for the provided application if necessary. Allows the
	 * subclass to control whether the store should open or not.
	 * 
	 * @param monitor
	 *            the progress monitor to use; may be null; unless the store
	 *            is already open, this method sets the monitor's percentDone
	 *            to 100 when done.
	 * @see #shouldOpenStore()
	 */
	protected void openStore(ProgressMonitor monitor) {
		// When shouldOpenStore is false, only the monitor is set to 100. When the store is already
		// open, the early return skips the final monitor update, though finally still clears the
		// flag. Otherwise sizes come from the store creation config, the monitor goes to 1 before
		// creating the store and 95 after, and the store is registered as default before it is
		// opened.
		if (shouldOpenStore()) {
			try {
				setOpeningStore(true);
				if (StoreOpen.is()) {
					return;
				}
				StoreCreationResourceOwner storecfg = StoreCreationFinder.get();
				String directory = storecfg.getStoreDirectory();
				if (Log.isDebug()) {
					Log.debug(this, 73, "Free space is: "
							+ FileHelper.getFreeSpace(directory));
				}

				long segmentSize = storecfg.getSegmentSize();
				long storeSize = storecfg.getStoreSize();
				long volumeSize = storecfg.getVolumeSize();

				// Reuses the id of existing store files so an earlier store is reopened rather
				// than a new one started.
				String storeFileId = getStoreFileId(directory);

				if (Log.isVerbose()) {
					Log.verbose(this, 72, "Opening Store:"
							+ directory + " " + storeFileId + " Size: "
							+ storeSize + " volumeSize: " + volumeSize
							+ " segmentSize: " + segmentSize);
				}

				if (monitor != null) {
					monitor.setPercentDone(1);
				}

				Store store = createOrOpenStore(directory, segmentSize,
						storeSize, volumeSize, storeFileId);

				if (monitor != null) {
					monitor.setPercentDone(95);
				}
				StoreRegistryFinder.get().setDefaultStore(store);

				// A store that is not ready is still registered and logging still moves to it, but
				// it is not opened.
				if (store.isReady() && store.isClosed()) {
					Log.info(this, 87,
							"Store is closed.  Opening it...");
					// only open if it is closed
					store.open();
				}

				startLoggingToStore();

				storeOpenedEvent();

			} catch (Exception e) {
				// Any failure still starts the subsystems, which also marks the startup monitor
				// complete; the exception is logged, not rethrown. If startSubSystems throws here,
				// that exception escapes, and finally still clears the opening flag.
				startSubSystems();
				if (Log.isError()) {
					Log.error(this, 18,
							"Got error while opening store: ", e);
				}
			} finally {
				setOpeningStore(false);
			}
		}
		// Reached on the skipped, successful and failed paths, but not after the already-open
		// return.
		if (monitor != null) {
			monitor.setPercentDone(100);
		}
	}

	private void setOpeningStore(boolean b) {
		m_openingStore = b;
	}

	public boolean isOpeningStore() {
		return m_openingStore;
	}

	private Store createOrOpenStore(String directory, long segmentSize,
			long storeSize, long volumeSize, String storeFileId)
			throws IOException {
		// The read-only mode is fixed from the StoreReadOnly condition when the store is created.
		return new FileStore(directory, storeFileId, storeSize, volumeSize,
				segmentSize, StoreReadOnly.is());
	}

	/**
	 * Gets the id of the store file in the given directory.
	 * 
	 * @param dir
	 *            the directory to search for store files; may be null (returns
	 *            a new store file id)
	 * @return if store files exist in the given directory, then return the id
	 *         of the first one we find, otherwise returns a new store file id
	 */
	public String getStoreFileId(String dir) {
		if (dir == null) {
			return getNewStoreFileId();
		}

		File directory = new File(dir);
		if (!directory.exists() || !directory.isDirectory()) {
			return getNewStoreFileId();
		}

		String[] storeFiles = MultiMappedFile.getExistingFileNames(dir,
				getNewStoreFileId(), ".store");

		if (storeFiles == null || storeFiles.length < 1) {
			storeFiles = MultiMappedFile
					.getExistingFileNames(dir, null, ".store");
		}

		if (storeFiles != null && storeFiles.length > 0) {
			return MultiMappedFile.getFileId(storeFiles[0]);
		}

		return getNewStoreFileId();
	}

	protected String getNewStoreFileId() {
		// Built from getModel and getSerialNumber, so the id changes only if those do.
		return getInstrumentId().getString();
	}

	/**
	 * Sleeps quietly
	 */
	protected static void sleep(long millisecondsToWait) {
		try {
			Thread.sleep(millisecondsToWait);
		} catch (InterruptedException e) {
		}
	}

	protected abstract File getInitLogDirectory();

	protected boolean storeExists() {
		return StoreExists.is();
	}


	/**
	 * The global service locator must be a SecurityLocator, so installServiceLocator has to run
	 * first or the cast fails. The server uses the "/" context, the parsed or default port, and
	 * the resource base from the arguments or "./web".
	 */
	public void startServer() {
		Log.info(this, 36, "Starting Web Server...");
		SecurityLocator locator = (SecurityLocator) GlobalServiceLocator
				.getServiceLocator();

		WebUserRealm realm = locator.getRealm();
		ServletApp servletApp = locator.getServletApp();
		servletApp.setResourceBase(getResourceBase());

		servletApp
				.startServer(getPortNumber(), DEFAULT_CONTEXT, realm, createFilterFactory());

		if (Log.isDebug()) {
			Log.debug(this, 38, "Web Server has started: "
					+ servletApp.getClass());
		}
		Log.info(this, 37, "Web Server has started.");
	}

	/**
	 * Only InterruptedException is caught; the same cast as in startServer applies.
	 */
	private void stopServer() {
		if (Log.isInfo()) {
			Log.info(this, 37, "Stopping Web Server...");
		}
		try {
			ServletApp servletApp = ((SecurityLocator) GlobalServiceLocator
					.getServiceLocator()).getServletApp();
			servletApp.stopServer(DEFAULT_CONTEXT);
			if (Log.isInfo()) {
				Log.info(this, 39, "Web Server stopped.");
			}
		} catch (InterruptedException e) {
			Log.error(this, 38, "Error stopping Web Server", e);
		}
	}

	protected abstract FilterFactory createFilterFactory();
	
	public abstract int getSerialNumber();
	
	private void closeAlertManager() {
		// Repeats closeStore's check so the method holds when called on its own.
		if (shouldHaveStore()) {
			AlertPacketSource.instance().close();
		}
	}
		
	private int getPortNumber() {
		// For example, "port=0" or no port argument gives 80; a negative value is kept as given.
		if (m_portNumber == 0) {
			m_portNumber = DEFAULT_PORT;
		}
		return m_portNumber;
	}
	
	private void setPortNumber(int portNumber) {
		m_portNumber = portNumber;
	}
	
	private void setResourceBase(String resourceBase) {
		m_resourceBase  = resourceBase;
	}
		
	private String getResourceBase() {
		return m_resourceBase;
	}
	
	private boolean isSendLogsToFile() {
		return m_sendLogsToFile;
	}
	
	protected void setSendLogsToFile(boolean sendLogsToFile) {
		m_sendLogsToFile = sendLogsToFile;
	}
	
	/**
	 * Gets the <code>ProgressMonitor</code> that controls startup of
	 * the system. This object is shared by all objects concerned with starting
	 * up the system.
	 * 
	 * @return Returns the initialization ProgressMonitor.
	 */
	public ProgressMonitor getStartupMonitor() {
		return m_startupMonitor;
	}
	
	/**
	 * Tells whether the system is still in the middle of starting up, either
	 * for the first time or after a reset.
	 * 
	 * @return true if the system is starting up, false otherwise
	 */
	public boolean isSystemStarting() {
		// True until the startup monitor reports complete, which markStartUpMonitorComplete
		// causes.
		return m_startupMonitor != null && !m_startupMonitor.isComplete();
	}
	
	protected abstract int getModel();
	
	protected Licence getLicence() {
		return m_licence;
	}
	
	/**
	 * A missing file, a serial mismatch, a past expiry or any exception clears the licence. A
	 * mismatched licence still goes through the expiry check. An expiry of Long.MAX_VALUE is
	 * neither past nor logged. finally stores the licence on every path, so getLicence is non-null
	 * after this call.
	 */
	protected void initLicence() {
		Licence licence = new ActualLicence();
		
		try {
			if (!new File(LICENCE_FILE).exists()) {
				Log.warning(this, 96, "Missing licence file: No licenced features enabled");
				licence.clear();
			} else {
				licence.readFile(LICENCE_FILE);
				// check for serial number mismatch
				if (!validLicence(licence)) {
					Log.warning(this, 98, "Licence serial number mismatch: No licenced features enabled");
					licence.clear();
				} else {
					if (Log.isDebug()) {
						Log.debug(this, 101, "Licence file read: " + licence.getProductName() + " - " + licence.getSerialNumber());
					}
				}
				
				long date = licence.getExpirationDateMillis();
				if (date < System.currentTimeMillis()) {
					Log.info(this, 102, "Apollo Licence expired on " + licence.getExpirationDateString() + "; no licenced features enabled.  Contact Examplesoft to update licence.");
					licence.clear();					
				} else if (date < Long.MAX_VALUE) {
					Log.info(this, 102, "Apollo Licence expires on " + licence.getExpirationDateString());					
				}
				
			}
		} catch (Exception e) {
			Log.error(this, 97, "Error reading " + LICENCE_FILE, e);
			Log.warning(this, 95, "Missing licence file: No licenced features enabled");
			licence.clear();
		} finally {
			m_licence = licence;
		}			
	}
	
	protected boolean validLicence(Licence licence) {
		// Compares the licence serial number with the subclass's getSerialNumber.
		return licence.getSerialNumber() == getSerialNumber();
	}
	
	/**
	 * Hook for subclasses; by default only the SOH controller packet source is added to the SOH
	 * generator.
	 */
	protected void addInternalPacketGenerators() {
		addSohControllerPacketSource();
	}
	
	private void addSohControllerPacketSource() {
		getSohGenerator().addPacketSource(getSohControllerPacketSource());
	}
	
	protected SohGenerator getSohGenerator() {
		// Lazy and unsynchronized; startSubSystems and addSohControllerPacketSource share this one
		// generator.
		if (m_sohGenerator == null) {
			m_sohGenerator = new SohGenerator();
		}
		return m_sohGenerator;
	}

	protected SohControllerPacketSource createSohControllerPacketSource() {
		return new SohControllerPacketSource();
	}

	/**
	 * Synchronized so only one manager is built and its three data observers are registered once:
	 * store acquisition, data counter, then packet source registry.
	 */
	protected synchronized AcquisitionManager getAcquisitionManager() {
		if (m_acquisitionManager == null) {
			AcquisitionManager acquisitionManager = new AcquisitionManager(new ApolloBandServerGatewayFactory(), new ApolloPacketRetrieverFactory(), getDefaultPort());
			acquisitionManager.registerAllDataObserver(getStoreAcquisition());
			acquisitionManager.registerAllDataObserver(getDataCounter());
			acquisitionManager.registerAllDataObserver(getPacketSourceRegistry());
			m_acquisitionManager = acquisitionManager;
		}
		return m_acquisitionManager;
	}

	protected StoreAcquisition getStoreAcquisition() {
		if (m_storeAcquisition == null) {
			m_storeAcquisition = new StoreAcquisitionImpl();
		}

		return m_storeAcquisition;
	}
	
	protected DataCounter getDataCounter() {
		if (m_dataCounter == null) {
			m_dataCounter = new DataCounterImpl();
		}
		return m_dataCounter;
	}
	
	protected int getDefaultPort() {
		// Default passed to the AcquisitionManager; subclasses override it.
		return -1;
	}

	protected InstrumentId getInstrumentId() {
		// Builds a new InstrumentId on each call.
		return new InstrumentId(getModel(), getSerialNumber());
	}
	
	protected abstract Discovery createApolloDiscovery();
	
	protected boolean shouldDiscoveryKeepTrackOfInstruments() {
		return true;
	}
	
	protected abstract ConfigServiceApollo createConfigService(InstrumentId instrumentId);
	
	final protected ConfigServiceApollo getConfigService() {
		// Created once with the instrument id; createGlobalConfigService and the store listeners
		// share this instance.
		if (m_configService == null) {
			m_configService = createConfigService(getInstrumentId());
		}
		return m_configService;
	}
	
	/**
	 * Creates the GlobalConfigService used by this application.
	 * 
	 * @return the new ConfigService
	 */
	final protected GlobalConfigService createGlobalConfigService()  {
		GlobalConfigService gcs = new GlobalConfigServiceImpl(getConfigService());
		return gcs;
	}
	
	protected abstract void run();

	/**
	 * Tells whether security should be turned on.
	 */
	protected boolean turnSecurityOn() {
		return true;
	}

	private SecurityService getApolloSecurityService() {
		if (m_securityService == null) {
			m_securityService = createSecurityService();
		}
		return m_securityService;
	}

	protected ApolloSecurityService createSecurityService() {
		return new ApolloSecurityService();
	}

	protected SecurityService getSecurityService() {
		// With security on, one cached service is returned; with it off, a new OffSecurityService
		// is built on each call.
		if (turnSecurityOn()) {
			return getApolloSecurityService();
		}
		return new OffSecurityService();
	}

	protected BasicAuthorizationModel getAuthModel() {
		// Stays null when security is off or when building the model fails; getUserAuthorization
		// then returns that null when security is on.
		BasicAuthorizationModel authModel = null;

		if (turnSecurityOn()) {

			try {
				authModel = new BasicAuthorizationModel();
				authModel.addUser(new FactoryUser(), false); // factory user is
				// added, but
				// not enabled
			} catch (Exception e) {
				Log.error(this, 98,
						"Could not enable authorization model");
			}
		}
		return authModel;
	}

	protected PacketSourceService getPacketSourceService() {
		// The gateway factory comes from the constructor if given, else from the subclass, and is
		// resolved only once.
		if (m_packetSourceService == null) {
			if (m_packetSourceGatewayFactory == null) {
				m_packetSourceGatewayFactory = getPacketSourceGatewayFactory();
			}
			m_packetSourceService = new PacketSourceService(m_packetSourceGatewayFactory);
		}
		return m_packetSourceService;
	}

	protected GlobalPacketSourceControl getPacketSourceControl() {
		// Control, registry and factory views all return the same PacketSourceService instance.
		return getPacketSourceService();
	}
	
	protected PacketSourceRegistry getPacketSourceRegistry() {
		return getPacketSourceService();
	}
	
	protected PseudoPacketSourceFactory getPacketSourceFactory() {
		return getPacketSourceService();
	}

	protected abstract PacketSourceGatewayFactory getPacketSourceGatewayFactory();

	protected UserAuthorization getUserAuthorization(
			BasicAuthorizationModel authModel) {
		if (turnSecurityOn()) {
			return authModel;
		}
		return new SecurityOffUserAuthorization();
	}

	public void startup(String[] args) {
		// bootstrap must run before run, because logging control, start time, port and licence are
		// set there.
		bootstrap(args);
		run();
	}
	
	public void stop() {
		// Subsystems stop before the store closes, and the web server stops last.
		stopSubSystems();
		closeStore();		
		stopServer();
	}
	
	private void bootstrap(String[] args) {
		int portNumber = 0;
		boolean logToFile = false;
		String errorLogPath = null;
		
		// Arguments without '=' and unknown keys are ignored, and a repeated key keeps its last
		// value. For example "port=8080" sets 8080, while a non-numeric port makes Integer.valueOf
		// throw out of startup.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Splits at the first '=', so "resourceBase=a=b" gives "a=b".
			int indexOfEqualSign = arg.indexOf("=");
			
			if (indexOfEqualSign != -1) {
				if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(PORT_ARGUMENT)) {
					portNumber = Integer.valueOf(arg.substring(indexOfEqualSign+1)).intValue();
				} else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(LOG_ARGUMENT)) {
					// Boolean.valueOf gives true only for "true" in any case; anything else means
					// false.
					logToFile = Boolean.valueOf(arg.substring(indexOfEqualSign+1)).booleanValue();
				} else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(ERRORLOG_ARGUMENT)) {
					errorLogPath = arg.substring(indexOfEqualSign+1);
				} else if (arg.substring(0, indexOfEqualSign).equalsIgnoreCase(RESOURCE_BASE_ARGUMENT)) {
					setResourceBase(arg.substring(indexOfEqualSign+1));
				}
			}
		}
	
		setSendLogsToFile(logToFile); // whether to also log to file once the store is open

		
		// errorLogPath stays null when no "errorlog" argument was given.
		LogDestinationFactory factory = createLogDestinationFactory(errorLogPath);
		
		 // Log only to the initial destination until the store is opened.
		m_logControl = new LogControlWorker(factory);
		m_logControl.logToInitialOnly();
		 
		if (Log.isInfo()) {
			Log.info(this, 1, "Starting Apollo");
		}
		
		setStartTime(System.currentTimeMillis());
			
		setPortNumber(portNumber);
		// The licence is read last; installServiceLocator later passes m_licence to the new
		// locator.
		initLicence();

	}
	
	protected LogDestinationFactory createLogDestinationFactory(String errorLogPath) {
		return new LogDestinationFactoryImpl(getInitLogDirectory(), errorLogPath);
	}
	

	protected void serviceLocatorCreated() {
        // The config service is initialized, internal packet generators added, and only then
        // GlobalServiceLocator.initServices runs.
        useFileLogsOnly();
        initConfigService();
		addInternalPacketGenerators();	

		GlobalServiceLocator.initServices();

	}
	
	private void initConfigService() {
		if (Log.isDebug()) {
			Log.debug(this, 24, "Initializing Configuration System");
		}
		ConfigServiceFinder.get().init();
	}

	/**
	 * 
	 * @throws Exception
	 */
	protected final void installServiceLocator() throws Exception {
		if (Log.isDebug()) {
			Log
					.debug(this, 21,
							"Initializing Service Locator");
		}

		ApolloServiceLocator serviceLocator = createServiceLocator();
		serviceLocator.setLicence(m_licence);

		GlobalServiceLocator.setServiceLocator(serviceLocator);
		addConfigConsistencyRules();
		serviceLocatorCreated();
	}

	/**
	 * Empty hook; it runs after the locator is installed and before its services are initialized.
	 */
	protected void addConfigConsistencyRules() {
		
	}
	

}
