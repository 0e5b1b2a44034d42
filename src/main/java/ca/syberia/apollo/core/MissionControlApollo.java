package ca.syberia.apollo.core;

import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceService;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceFactory;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceProxyFactory;
import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.controller.SohControllerPacketSource;
import ca.syberia.apollo.core.gateway.ApolloGatewayFactory;
import ca.syberia.apollo.core.log.LogControl;
import ca.syberia.apollo.core.log.LogControlImpl;
import ca.syberia.apollo.core.log.LogDestinationFactory;
import ca.syberia.apollo.core.log.LogDestinationFactoryImpl;
import ca.syberia.apollo.core.log.LogService;
import ca.syberia.apollo.core.log.LogServiceFinder;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.cfg.GlobalConfigServiceImpl;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxFieldCache;
import ca.syberia.field.NmxInstrumentId;
import ca.syberia.licence.BasicLicence;
import ca.syberia.licence.Licence;
import ca.syberia.licence.NullLicence;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Version;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.util.files.FileDeletionManager;
import ca.syberia.util.files.LastModifiedFileComparator;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.FactoryUser;
import ca.syberia.web.UserAgent;
import ca.syberia.web.WebServerConfiguration;
import ca.syberia.web.restful.RestfulRegistryServiceLocator;
import ca.syberia.web.restful.RestfulResourceRegistry;
import ca.syberia.web.security.BasicAuthorizationModel;
import ca.syberia.web.security.OffSecurityService;
import ca.syberia.web.security.SecurityOffUserAuthorization;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.UserAuthorization;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.Date;

/**
 * Mission Control for an Apollo system. There is no instrument specific stuff in here; instrument
 * specific functions, like running the instrument driver, are in subclasses.
 */
public abstract class MissionControlApollo implements SystemStatus, ApolloControl {

    /** The time when Apollo started, in milliseconds. */
    private static final long START_TIME_MILLIS = System.currentTimeMillis();

    /** The time when Apollo started. Used for computing the uptime. */
    private static final long START_TIME_MARK = MonotonicTime.mark();

    /** Indicates a string was not found. Typically returned by an indexOf operation. See String. */
    protected static final int NO_MATCHING_STRING = -1;

    /** If an argument is this then run in rdf convert mode */
    protected static final String RDFCONVERT_ARGUMENT = "rdf";

    // name of the licence file
    private static final String LICENCE_FILE = "apollo.lic";
    private static final String ARG_PORT = "port";
    private static final String ARG_CHECKDUPLICATES = "checkDuplicates";
    private static final String ARG_ERRORLOG = "errorlog";

    protected static final String DEFAULT_WEB_CONTEXT = "/";
    private static final int DEFAULT_WEB_PORT = 80;
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes, that is 1 GiB.
     */
    private static final long DEFAULT_MINIMUM_FREE_DISK_SPACE = 1024L * 1024L * 1024L;

    /** Return code for a successful operation. */
    protected static final int RETURN_CODE_OKAY = 0;

    /** Return code for an unsuccessful operation. */
    protected static final int RETURN_CODE_ERROR = 1;

    /**
     * When LogControl is created, it sets this variable so that there is a global reference to it.
     * This is used by exit() so it can call LogControl.shutdown().
     */
    private static volatile LogControl s_logControl;

    // a non-zero value set from the command line overrides the default port number
    private int m_webPortNumber;

    private final ProgressMonitor m_startupMonitor;

    /** True once startSubSystems() has run. */
    private boolean m_subSystemsStarted = false;

    // log directory specified on command line. is null if not specified.
    private File m_errorLogDirectory = null;

    /**
     * Set only from the checkDuplicates= argument.
     */
    private boolean m_checkDuplicates = false;

    private SecurityService m_securityService;
    private LogControl m_logControl;
    private Licence m_licence;

    private ConfigServiceApollo<? extends ResourceOwnerFactoryApollo> m_configService;

    private PacketSourceService m_packetSourceService;
    private PacketSourceGatewayFactory m_packetSourceGatewayFactory;
    private SohControllerPacketSource m_sohControllerPacketSource;
    private SohGenerator m_sohGenerator;
    private StoreControl m_storeControl;
    private GlobalConfigService m_globalConfigService;
    private FileDeletionManager m_fileDeletionManager;
    /**
     * Volatile because the hook may be read by a different thread from the one that set it.
     */
    private volatile ShutdownHook m_shutdownHook;


    public MissionControlApollo() {
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialized.
        m_startupMonitor = createStartupMonitor();
    }

    /**
     * Creates an instance of MissionControl with the specified packet source gateway factory.
     * If it is null, createPacketSourceGatewayFactory() is used instead.
     */
    public MissionControlApollo(PacketSourceGatewayFactory packetSourceGatewayFactory) {
        this();
        m_packetSourceGatewayFactory = packetSourceGatewayFactory;
    }

    /**
     * Creates the startup monitor. Subclasses may override this to return a different
     * type of startup monitor.
     */
    protected ProgressMonitor createStartupMonitor() {
        return new ProgressMonitor("Apollo Startup");
    }

    /**
     * Starts the subsystems. Subclasses that override this method should call super.startSubSystems().
     *
     * This implementation registers the standard Apollo restful resources.
     */
    protected void startSubSystems() {
        registerRestfulApis();
        // If registerRestfulApis throws, the flag stays false and isSubSystemsStarted keeps
        // reporting not started.
        m_subSystemsStarted = true; // must be after registerRestfulApis()
    }

    /**
     * Registers the standard restful resources. Subclasses should override this method if they
     * need a different set of resources.
     */
    protected void registerRestfulApis() {
        // default resources
        RestfulResourceRegistry registry = getRestfulResourceRegistry();
        // Never authorize this resource. It must be available before any user logs in.
        registry.registerResource("runState", new ApolloRunState(), false);
    }

    protected RestfulResourceRegistry getRestfulResourceRegistry() {
        // The cast requires the global locator to implement RestfulRegistryServiceLocator; any
        // other locator gives a ClassCastException.
        return ((RestfulRegistryServiceLocator) GlobalServiceLocator.getServiceLocator()).getRestfulRegistry();
    }

    protected final void markStartUpMonitorComplete() {
        Log.info(this, 2, "System startup complete in " + getUptimeMillis() + "ms");
        getStartupMonitor().setDone(this);
    }

    /**
     * Stops the subsystems. This implementation does nothing.
     */
    protected void stopSubSystems() {}

    @Override
    public boolean isSubSystemsStarted() {
        return m_subSystemsStarted;
    }

    /**
     * If shouldOpenStore() returns true, opens the overall store. If opening the store fails,
     * the subsystems are started anyway and the error is logged.
     */
    protected void openStore(ProgressMonitor monitor) {
        if (shouldOpenStore()) {
            try {
                getStoreControl().openStore(monitor);
            } catch (Exception e) {
                // Only the failure path starts the subsystems here. When the store opens without
                // error, this method does not call startSubSystems itself.
                startSubSystems();
                Log.error(this, 18, "Got error while opening Store", e);
            }
        }
    }

    /**
     * Gets the store control, creating it and adding its event listeners on first use.
     */
    protected final StoreControl getStoreControl() {
        if (m_storeControl == null) {
            // Listeners are added once, only when the store control is first created.
            m_storeControl = createStoreControl();
            addStoreEventListeners(m_storeControl);
        }
        return m_storeControl;
    }

    /**
     * Adds event listeners to a newly created store control. This implementation does nothing.
     */
    protected void addStoreEventListeners(StoreControl storeControl) {}

    /**
     * Creates the store control. This is only called by getStoreControl().
     */
    protected abstract StoreControl createStoreControl();

    /**
     * Gets the file id for a newly created store. This default is the instrument id of this
     * instrument; subclasses may override it to use a configured id.
     */
    protected String getNewStoreFileId() {
        return getInstrumentId().getString();
    }

    @Override
    public long getStartTime() {
        return START_TIME_MILLIS;
    }

    @Override
    public long getUptimeMillis() {
        return MonotonicTime.elapsedMillis(START_TIME_MARK);
    }

    /**
     * Creates the service locator. This should add in services specific to the main instrument.
     */
    protected abstract ApolloServiceLocator createServiceLocator() throws Exception;

    /**
     * Waits for the specified thread to complete, using Thread.join() with the given timeout so that
     * the calling thread cannot hang. Returns early if the current thread is interrupted.
     * <p>
     * @param thread the Thread to wait on
     * @param timeToWait the time in milliseconds to wait
     * @see #sleep(long)
     */
    public void waitForThread(Thread thread, int timeToWait) {
        try {
            if (Log.isDebug()) {
                Log.debug(this, 60, "About to join thread " + thread.getName());
            }
            // A timeout of 0 makes join wait with no limit. A negative timeout makes join throw
            // IllegalArgumentException, which is not caught here.
            thread.join(timeToWait);
            if (Log.isDebug()) {
                Log.debug(this, 61, "Have joined thread " + thread.getName());
            }
        } catch (InterruptedException e) {
            // interrupted, stop waiting
        }
    }

    /**
     * Sub-classes should implement this method to do anything regarding the instrument data store to close
     * it down and flush any connection cache, if necessary.
     */
    protected synchronized void closeStore() {}

    /**
     * Gets this packet source and creates it if necessary.
     */
    protected SohControllerPacketSource getSohControllerPacketSource() {
        if (m_sohControllerPacketSource == null) {
            m_sohControllerPacketSource = createSohControllerPacketSource();
        }
        return m_sohControllerPacketSource;
    }

    /**
     * Subclasses implement this method to say whether the store should be opened.
     * <p>
     * @return true if the store needs to be opened
     */
    protected abstract boolean shouldOpenStore();

    /**
     * Gets the log control.
     * @return the log control
     */
    protected LogControl getLogControl() {
        return m_logControl;
    }

    /**
     * Gets the system wide deletion manager.
     * <p>
     * @return the system wide deletion manager
     */
    public FileDeletionManager getFileDeletionManager() {
        return m_fileDeletionManager;
    }

    /**
     * Sleeps for a requested number of milliseconds. Does not throw an interruption exception;
     * returns early if interrupted.
     * @param millisecondsToWait the time in milliseconds to sleep
     */
    protected static void sleep(long millisecondsToWait) {
        try {
            // The interrupt status is cleared when InterruptedException is thrown and is not set
            // again here.
            Thread.sleep(millisecondsToWait);
        } catch(InterruptedException e) {
            // sleep canceled
        }
    }

    /**
     * Gets the directory to be used for the initialization log.
     */
    protected abstract File getInitLogDirectory();

    /**
     * Checks to see if the overall store exists.
     * @return true if the overall store exists
     */
    protected boolean storeExists() {
        return StoreExists.is();
    }


    /**
     * Gets the web server configuration for this instrument. Subclasses will want to call
     * super.getWebServerConfiguration() and then modify the return value.
     * @return the web server configuration, never null
     */
    protected WebServerConfiguration getWebServerConfiguration() {
        return new WebServerConfiguration(DEFAULT_WEB_CONTEXT, getInitialPage(),
            getLoginPage(), getWebPortNumber());
    }

    /**
     * Gets the initial web page from the service locator.
     */
    protected String getInitialPage() {
        return ApolloServiceLocator.getServiceLocator().getInitialPage();
    }

    /**
     * Returns the login page used by the web server.
     * <p>
     * @return the login page
     */
    protected abstract String getLoginPage();

    /**
     * Gets the serial number for the specific instrument.
     * @return the serial number of the instrument
     */
    public abstract int getSerialNumber();

    /**
     * Gets the port number that Apollo will use for the web server.
     * @return the port set on the command line, or 80 if none was set
     */
    public int getWebPortNumber() {
        // Zero means no port was given. For example, "port=0" ends up as 80. Negative values are
        // kept as they are.
        if (m_webPortNumber == 0) {
            m_webPortNumber = DEFAULT_WEB_PORT;
        }
        return m_webPortNumber;
    }

    /**
     * Sets the web port number.
     * <p>
     * @param portNumber the port number to use for the web server
     */
    private void setPortNumber(int portNumber) {
        m_webPortNumber = portNumber;
    }

    /**
     * Returns the value specified with the checkDuplicates command line argument, false by default.
     */
    public boolean isCheckDuplicates() {
        return m_checkDuplicates;
    }

    /**
     * Sets this to check for duplicate packets.
     */
    protected void setCheckDuplicates(boolean checkDuplicates) {
        m_checkDuplicates = checkDuplicates;
    }

    /**
     * Sets the directory for writing the error log to. This path comes from the
     * <code>errorlog=</code> command line argument and is passed to the log destination factory.
     *<p>
     * @param errorLogPath the errorLog path, or null to use default
     */
    protected void setErrorLogPath(File errorLogPath) {
        m_errorLogDirectory = errorLogPath;
    }

    /**
     * Gets the directory for writing the error log to. This is the value set with the
     * <code>errorlog=</code> command line argument, or null if the directory was not set.
     */
    protected File getErrorLogDirectory() {
        return m_errorLogDirectory;
    }

    @Override
    public ProgressMonitor getStartupMonitor() {
        return m_startupMonitor;
    }

    @Override
    public boolean isSystemStarting() {
        // A null monitor, which is possible if createStartupMonitor is overridden, counts as not
        // starting.
        return  m_startupMonitor != null && !m_startupMonitor.isComplete();
    }

    /**
     * Gets the Nmx model number of the instrument.
     */
    protected abstract int getModel();

    /**
     * Gets the licence, which is never null after startup (but might be a NullLicence).
     * <p>
     * @return the licence
     */
    protected Licence getLicence() {
        return m_licence;
    }

    /**
     * Gets the name of the licence file. This defaults to apollo.lic.
     * @return the name of the licence file, never null
     */
    protected String getLicenceFileName() {
        return LICENCE_FILE;
    }

    /**
     * Reads the licence file and assigns the result. If no licence could be read, a
     * NullLicence is used.
     */
    private void initLicence() {
        try {
            File licenceFile = new File(getLicenceFileName());
            m_licence = loadLicence(licenceFile);

            // A null licence gets no warning here because loadLicence has already logged the
            // missing file.
            if ( m_licence == null || !validLicence(m_licence)) {
                if ( m_licence != null ) {
                    Log.warning(this, 98, "Licence serial number mismatch: No licensed features enabled");
                    m_licence = null;
                }
            }
            else {
                if (Log.isDebug()) {
                    Log.debug(this, 101, "Licence file read: " + m_licence.getProductName() + " - " + m_licence.getSerialNumber());
                }

                DateFormatter formatter = DateFormats.getDateOnly();
                if (!m_licence.licenceExpires()) {
                    Log.info(this, 102, "Apollo Licence does not expire");
                }
                else if (new Date().before(m_licence.getLicenceExpirationDate())) {
                    Log.info(this, 102, "Apollo Licence expires on " + formatter.format(m_licence.getLicenceExpirationDate()));
                }
                else {
                    Log.info(this, 102, "Apollo Licence expired on " + formatter.format(m_licence.getLicenceExpirationDate()) );
                }
            }
        }
        catch(SignatureException e) {
            Log.warning(this, 103, "The licence file failed validation.  No licensed features are enabled");
        }
        catch(Exception e) {
            Log.warning(this, 104, "A problem occurred when reading the licence file.  No licensed features are enabled", e);
        }
        finally {
            // The finally block runs after either catch too, so m_licence is never null on return,
            // even when loadLicence throws or the serial number does not match.
            if ( m_licence == null ) m_licence = new NullLicence();
        }
    }

    /**
     * Reads the licence from the given file.
     * @param   licenceFile     The file containing the licence.
     * @return  The licence read from the file, or null if the file is missing, unreadable or empty.
     */
    protected Licence loadLicence(File licenceFile)
            throws SignatureException, IOException, ParseException {
        Licence licence = null;

        // Directories, unreadable files and zero-length files are all treated as a missing
        // licence.
        if (licenceFile.isFile() && licenceFile.canRead() && licenceFile.length() > 0 ) {
            licence = new BasicLicence( licenceFile );
        } else {
            Log.warning( this, 96, "Missing licence file: No licensed features enabled (" + licenceFile + ")" );
        }

        return licence;
    }


    /**
     * Tests if the specified licence is valid.
     * @param   licence     The licence to test.
     * @return  True if the given licence is valid, false otherwise.
     */
    protected boolean validLicence(Licence licence) {
        boolean valid = false;

        if ( licence != null ) {
            // the licence is for this instrument's serial number
            valid = licence.getSerialNumber() == getSerialNumber();
        }

        return valid;
    }

    /**
     * Adds the internal packet generators. The default implementation adds the SOH controller
     * packet source. Sub-classes may override this method to add instrument specific packet generators.
     */
    protected void addInternalPacketGenerators() {
        addSohControllerPacketSource();
    }

    /**
     * Adds the packet source for receiving status of health messages from the ApolloControl object,
     * reporting once a minute.
     */
    private void addSohControllerPacketSource() {
        // 60000 ms is one minute.
        getSohGenerator().addPacketSource(getSohControllerPacketSource(), 60000L);
    }

    /**
     * Gets the sohGenerator and creates it if necessary.
     */
    protected SohGenerator getSohGenerator() {
        if (m_sohGenerator == null) {
            m_sohGenerator = createSohGenerator();
        }
        return m_sohGenerator;
    }

    /**
     * Create the SohGenerator
     * @return a new default SohGenerator
     */
    protected SohGenerator createSohGenerator() {
        return new SohGenerator();
    }

    /**
     *
     * Create the packet source.  Subclasses should use the proper
     * instrument id in the packet source.
     * @return a new packet source
     */
    protected SohControllerPacketSource createSohControllerPacketSource() {
        SohControllerPacketSource sohControllerPacketSource = SohControllerPacketSource.createSohControllerPacketSource(getInstrumentId());
        // The channel table is populated before the source is handed out.
        sohControllerPacketSource.populateChannelTable();
        return sohControllerPacketSource;
    }

    /**
     * Gets the default port. Subclasses should override this method.
     * @return a negative number, signaling that there is no default port
     */
    protected int getDefaultPort() {
        // A negative value means there is no default port.
        return -1;
    }

    /**
     * Gets the instrument id of this instrument, built from the model and serial number.
     * @return the instrument id of this instrument
     */
    protected InstrumentId getInstrumentId() {
        // Built from the abstract getModel() and getSerialNumber().
        return NmxInstrumentId.get(getModel(), getSerialNumber());
    }

    /**
     * Creates the discovery to be used for this instrument at run time.
     * @return the discovery
     */
    protected abstract Discovery createApolloDiscovery();

    /**
     * Should discovery keep track of other instruments? True by default.
     */
    protected boolean shouldDiscoveryKeepTrackOfInstruments() {
        return true;
    }

    /**
     * Creates the configuration service.
     * <p>
     * The implementation must use the passed instrument id to choose the right config file
     * so that the correct configuration is used for the instrument being run.
     */
    protected abstract ConfigServiceApollo<? extends ResourceOwnerFactoryApollo> createConfigService(InstrumentId instrumentId);

    /**
     * Gets the configuration service, creating it on first use.
     *
     * @return the configuration service
     */
    protected final ConfigServiceApollo<? extends ResourceOwnerFactoryApollo> getConfigService() {
        if  (m_configService == null) {
            // The instrument id is taken at the first call only and is not read again after that.
            m_configService = createConfigService(getInstrumentId());
        }
        return m_configService;
    }

    /**
     * Gets the common configuration service, which wraps the configuration service.
     * @return the common configuration service
     */
    public final GlobalConfigService getGlobalConfigService() {
        if (m_globalConfigService == null) {
            // Creates the configuration service as well if it does not exist yet.
            m_globalConfigService = new GlobalConfigServiceImpl(getConfigService());
        }
        return m_globalConfigService;
    }

    /**
     * Runs Apollo. This should be overridden by a sub-class that initializes Apollo
     * for a given instrument. It is called from startup(), which afterwards calls
     * markStartUpMonitorComplete() and startupComplete().
     */
    protected abstract void run();

    protected boolean turnSecurityOn() {
        return true;
    }

    private SecurityService getApolloSecurityService() {
        if (m_securityService == null) {
            m_securityService = createSecurityService();
        }
        return m_securityService;
    }

    /**
     * Creates the security service to use.
     * @return the security service, never null
     */
    protected abstract ApolloSecurityService createSecurityService();

    /**
     * Gets the security service to use. Returns the singleton Apollo security service instance
     * if security is on, otherwise a security service that is turned off.
     * <p>
     * @return the Apollo security service or a dummy security service
     */
    protected SecurityService getSecurityService() {
        if (turnSecurityOn()) {
            return getApolloSecurityService();
        }
        // With security off, a new OffSecurityService is returned on every call. With security on,
        // the same cached instance is returned each time.
        return new OffSecurityService();
    }

    /**
     * Gets the authorization model to use. If security is on, returns a model with a
     * {@link FactoryUser} added.
     * <p>
     * @return the authorization model or null
     */
    protected BasicAuthorizationModel getAuthModel() {
        // Returns null when security is off, or when building the model throws.
        BasicAuthorizationModel authModel = null;
        if (turnSecurityOn()) {
            try {
                authModel = new BasicAuthorizationModel();
                authModel.addUser(new FactoryUser(), false);
            } catch (Exception e) {
                Log.error(this, 98, "Could not enable authorization model", e);
            }
        }
        return authModel;
    }

    protected final PacketSourceService getPacketSourceService() {
        if (m_packetSourceService == null) {
            // A factory passed to the constructor is used as given; one is created only when none
            // was supplied.
            if (m_packetSourceGatewayFactory == null) {
                m_packetSourceGatewayFactory = createPacketSourceGatewayFactory();
            }
            m_packetSourceService = createPacketSourceService(m_packetSourceGatewayFactory,
                    createPseudoPacketSourceProxyFactory());
        }
        return m_packetSourceService;
    }

    protected PacketSourceService createPacketSourceService(PacketSourceGatewayFactory packetSourceGatewayFactory,
            PseudoPacketSourceProxyFactory pseudoFactory) {
        return new PacketSourceService(packetSourceGatewayFactory, pseudoFactory);
    }

    /**
     * Gets the packet source control.
     * @return the PacketSourceControl
     */
    protected GlobalPacketSourceControl getPacketSourceControl() {
        // The same service object serves as control, registry and factory.
        return getPacketSourceService();
    }

    protected PacketSourceRegistry getPacketSourceRegistry() {
        return getPacketSourceService();
    }

    protected PseudoPacketSourceFactory getPacketSourceFactory() {
        return getPacketSourceService();
    }

    /**
     * Gets the user authorization that should be used. If security is not turned
     * on it will return the dummy authorization (a SecurityOffUserAuthorization).
     * @param authModel the authorization model
     * @return the user authorization service
     */
    protected UserAuthorization getUserAuthorization(BasicAuthorizationModel authModel) {
        if (turnSecurityOn()) {
            // Returns the model unchanged, so this is null if getAuthModel failed.
            return authModel;
        }
        return new SecurityOffUserAuthorization();
    }

    /**
     * Starts Apollo. This takes the place of the main method but should be called from a main
     * method of the subclass.
     * <p>
     * @param args the command line arguments
     */
    public final void startup(String[] args) {
        bootstrap(args);
        LogServiceFinder.set(createLogService()); // very early since this is used to create log destinations

        // Must follow bootstrap, because the errorlog= argument sets the directory read by
        // getErrorLogDirectory().
        LogDestinationFactory factory = createLogDestinationFactory(getErrorLogDirectory());

        // Created before the log control, which takes it as a constructor argument.
        m_fileDeletionManager = createFileDeletionManager();

        m_logControl = createLogControl(factory, m_fileDeletionManager);

        // make the log control globally available for exit(), then start the initial logging
        s_logControl = m_logControl;
        m_logControl.initial();

        Log.info( this, 1, "Starting Apollo" );

        if ( Log.isDebug() ) {
            Log.debug( this, 50, NmxFieldCache.CACHE_LOAD_MESSAGE );
        }

        // add handler for uncaught exceptions, otherwise they are not logged and are thus invisible
        ExceptionsHelper.setLoggingUncaughtExceptionHandler();

        // The licence must be loaded before installServiceLocator runs, since that method hands
        // m_licence to the new service locator.
        initLicence();

        run();
        // The monitor is marked complete before the post startup tasks run, so isSystemStarting()
        // already returns false while they execute.
        markStartUpMonitorComplete();
        startupComplete();
    }

    /**
     * Creates the log service early in startup before createLogDestinationFactory() is called.
     */
    protected abstract LogService createLogService();

    protected FileDeletionManager createFileDeletionManager() {
        return new FileDeletionManager(new File("/var/log"), DEFAULT_MINIMUM_FREE_DISK_SPACE,
                LastModifiedFileComparator.INSTANCE);
    }

    /**
     * Creates the log control that is to be used by this Apollo process. The log control will
     * create and manage all the logs.
     *
     * @param logDestinationFactory
     *            used to create logs
     * @param fileDeletionManager
     *            used to free up disk space while logging.
     * @return the instance of logControl
     */
    protected LogControl createLogControl(LogDestinationFactory logDestinationFactory,
            FileDeletionManager fileDeletionManager) {
        return new LogControlImpl(logDestinationFactory, fileDeletionManager);
    }

    /**
     * Called at the end of startup. Runs the post startup tasks, logging any that fail, and then
     * caches the configuration.
     */
    protected void startupComplete() {
        // A null task array skips both the tasks and the configuration cache step.
        Runnable[] tasks = getPostStartupTasks();
        if (tasks != null) {
            long startTimeMark = MonotonicTime.mark();
            for (int i = 0; i < tasks.length; i++) {
                try {
                    if (Log.isDebug()) {
                        Log.debug(this, 5, "Calling post startup task: " + tasks[i]);
                    }
                    tasks[i].run();
                    if (Log.isDebug()) {
                        Log.debug(this, 6, tasks[i].getClass().getName() + " post startup task is complete");
                    }
                }
                catch(Exception e) {
                    // A failing task is logged and the loop goes on, so one bad task never stops
                    // the later ones.
                    Log.error(this, i, "Could not run post startup task " + i + ":" + tasks[i], e);
                }
            }
            // Runs after every task has been attempted, whether or not some of them failed.
            getConfigService().cache();
            Log.info(this, 7, "All post startup tasks complete in " + MonotonicTime.elapsedMillis(startTimeMark) + " ms");
        }
    }

    /**
     * Gets the tasks to perform at the end of startup.
     *
     * This common list includes InitServicesAfterSystemStartupTask and InitMetadataTask.
     */
    protected Runnable[] getPostStartupTasks() {
        return new Runnable[] {
            new InitServicesAfterSystemStartupTask(),
            new InitMetadataTask(),
        };
    }

    /**
     * Loads the system metadata so that it is ready for use.
     */
    static class InitMetadataTask implements Runnable {

        @Override
        public void run() {
            MetadataFinder.getGlobal().loadCache(null);
        }
    }

    /**
     * Lets the service locator initialize services that need the system to be started.
     */
    static class InitServicesAfterSystemStartupTask implements Runnable {

        @Override
        public void run() {
            GlobalServiceLocator.initServicesAfterSystemStartup();
        }
    }

    /**
     * Stops Apollo. This can be overridden to stop added services.
     */
    public void stop() {
        stopSubSystems();
        closeStore();
    }

    private void bootstrap(String[] args) {

        // If the first argument is -h or --help then print out the usage and exit.
        // If the first argument is -v or --version then print out the version number and exit.
        if (args.length > 0) {
            // Only the first argument is checked for help or version. Later "-h" or "-v" arguments
            // have no '=' and are skipped by the loop below. These paths exit before any log is
            // set up.
            if (args[0].equals("-h") || args[0].equals("--help")) {
                System.out.println("apollo.ppc [options]");
                showOptionsDescription();
                System.exit(0);
            }

            if (args[0].equals("-v") || args[0].equals("--version")) {
                System.out.println(ApolloVersion.getBannerWithBuildTime());
                System.exit(0);
            }
        }

        // Process the command line arguments.
        for (String arg : args) {
            // Skip anything that isn't in the key=value format.
            int indexOfEqualSign = arg.indexOf("=");
            // Arguments without '=' are ignored, including "rdf", which isRdfConvert checks
            // separately.
            if(indexOfEqualSign == MissionControlApollo.NO_MATCHING_STRING)
                continue;

            // The split is at the first '='. For example, "errorlog=/a=b" gives the name
            // "errorlog" and the value "/a=b".
            String name = arg.substring(0, indexOfEqualSign);
            String value = arg.substring(indexOfEqualSign+1);

            try {
                // A bad value such as "port=" or "port=abc" makes Integer.valueOf throw
                // NumberFormatException. That argument is logged and skipped, and the rest are
                // still processed.
                processArg(name, value);
            } catch (Exception e) {
                Log.warning (this, 99, "Could not process argument: " + name + '=' + value);
                continue;
            }
        }
    }

    /**
     * This processes a single command line argument. It should only be called by the main command
     * line argument processing.
     * <p>
     * @param name the argument name
     * @param value the argument value
     */
    protected void processArg(String name, String value) {
        // Names are matched ignoring case, and unknown names are silently ignored.
        if (name.equalsIgnoreCase(ARG_PORT)) {
            setPortNumber(Integer.valueOf(value));
        }
        else if (name.equalsIgnoreCase(ARG_CHECKDUPLICATES)) {
            // Boolean.valueOf yields true only for "true" in any case; every other value,
            // including "yes" or "1", gives false.
            setCheckDuplicates(Boolean.valueOf(value));
        }
        else if (name.equalsIgnoreCase(ARG_ERRORLOG)) {
            setErrorLogPath(new File(value));
        }
    }

    /**
     * This shows a brief description of the Apollo-specific command line argument options.
     * This can be overridden to provide a description that is more specific to the instrument.
     */
    protected void showOptionsDescription() {
        System.out.println("  -h or --help          Show this usage information and exit");
        System.out.println("  -v or --version       Show version information and exit");
        System.out.println("  port=(number)         Set the web server port number (default=80)");
        System.out.println("  checkDuplicates=true  Turn on checking for duplicate incoming packets");
        System.out.println("  errorlog=(path)       Set the error log location (for std_err)");
        System.out.println("  resourceBase=(path)   Set the web server resource base (default is ./web)");
    }

    /**
     * Creates a log destination factory with all the relevant data for what directory should be used.
     *
     * @param specifiedErrorLogDirectory
     *            the specified location to store error logs. Can be null.
     * @return the log destination factory.
     */
    protected LogDestinationFactory createLogDestinationFactory(File specifiedErrorLogDirectory) {
        File initLogDirectory = getInitLogDirectory();
        return new LogDestinationFactoryImpl(initLogDirectory, specifiedErrorLogDirectory);
    }

    /**
     * Called immediately after the service locator has been set up.
     * <p>
     * @param monitor the monitor to track progress in this method
     */
    protected void serviceLocatorCreated(ProgressMonitor monitor) {
        monitor.setMessage("Initializing configuration");
        // The sub-monitor reports its progress into the given monitor.
        ConfigServiceFinder.getGlobal().init(new ProgressMonitor("Initialize config service", monitor, 95.0f, false));

        // everything configured now, switch to normal logging
        m_logControl.normal();

        addInternalPacketGenerators();

        GlobalServiceLocator.initServices();

        // The monitor is marked done before the user agent is set.
        monitor.setDone(this);

        // must be before anything that creates an HttpClient, which would otherwise get a default user agent
        setUserAgent();
    }

    /**
     * Install the service locator. This creates it by calling createServiceLocator and makes it globally
     * available. Then it calls serviceLocatorCreated, which initializes configuration and services and
     * marks the monitor as complete.
     * @param monitor this monitor tracks progress in creating the service locator and setting it up
     */
    protected final void installServiceLocator(ProgressMonitor monitor) throws Exception {
        if ( Log.isDebug() ) {
            Log.debug(this, 21, "Initializing service locator");
        }

        // Order matters here. The licence is set before the locator is made global, and
        // setApolloControl casts the global locator, so it must come after setServiceLocator.
        ApolloServiceLocator serviceLocator = createServiceLocator();
        serviceLocator.setLicence(m_licence);
        GlobalServiceLocator.setServiceLocator(serviceLocator);
        addConfigConsistencyRules();
        setApolloControl();
        serviceLocatorCreated(monitor);
    }

    /**
     * Sets the user agent, if one is available. It cannot be changed after an HttpClient is
     * constructed the first time.
     */
    private void setUserAgent() {
        String agent = getUserAgent();
        // A null from an overridden getUserAgent leaves the default agent in place.
        if (agent != null) {
            UserAgent.setUserAgent(agent);
        }
    }

    /**
     * Gets the user agent string for the request header. By default this will return the product name
     * and release version.
     * <p>
     * @return the user agent string
     */
    protected String getUserAgent() {
        Version version = ApolloServiceLocator.getServiceLocator().getSystemVersion();
        // Product "X" with version "1.2" gives "X/1.2".
        return version.getProduct() + '/' + version.getVersion();
    }

    /**
     * Adds this mission control to the serviceLocator.
     */
    private void setApolloControl() {
        ((ApolloServiceLocator)GlobalServiceLocator.getServiceLocator()).setApolloControl(this);
    }

    /**
     *
     * Adds well-known Config Consistency Rules. Can be overridden.
     * By default no rules are added.
     */
    protected void addConfigConsistencyRules() {}

    /**
     * Creates a packet source gateway factory.
     *
     * @return the packet source gateway factory
     */
    protected PacketSourceGatewayFactory createPacketSourceGatewayFactory() {
        return new ApolloGatewayFactory();
    }

    /**
     * Creates the pseudo packet source proxy factory.
     * @return the pseudo proxy factory, never null
     */
    protected PseudoPacketSourceProxyFactory createPseudoPacketSourceProxyFactory() {
        return new PseudoPacketSourceProxyFactory();
    }

    /** Simple check if this is running in RDF convert mode. */
    protected static boolean isRdfConvert(String[] args) {
        for (String arg : args) {
            // This is an exact, case-sensitive match on the whole argument, so "RDF" or "rdf=1"
            // does not match.
            if (arg.equals(RDFCONVERT_ARGUMENT)) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Stops the Apollo system.
     * Should be called when the system is brought to a controlled stop.
     * Any cleanup operations should occur here.
     *
     */
    protected void exitApollo () {
        // Packet reporting is turned off before the subsystems are stopped and the store is
        // closed.
        Log.info(this, 3, "Apollo exiting");
        tellPacketSourcesToStopReporting();
        stopSubSystems();
        closeStore();
    }

    /**
     * Tells the packet sources to stop reporting. Errors are logged, not thrown.
     */
    protected void tellPacketSourcesToStopReporting() {
        try {
            // Errors are logged rather than thrown, so stopSubSystems and closeStore in exitApollo
            // still run.
            getPacketSourceService().turnOffReporting();
        }
        catch (Exception e) {
            Log.error(this, 4, "Could not stop packet reporting", e);
        }
    }

    /**
     * Exits Apollo without powering down.
     */
    @Override
    public synchronized void exitNoPowerDown() {
        exitApollo();
        removeShutdownHook();
        // Exits with code 0, the success code.
        exit( RETURN_CODE_OKAY );
    }

    /**
     * Adds a shutdown hook that calls exitNoPowerDown() when the JVM shuts down.
     */
    protected void addShutdownHook() {
        m_shutdownHook = new ShutdownHook();
        // The hook calls exitNoPowerDown on this instance when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook);
    }

    /**
     * Removes the shutdown hook, if one was added.
     */
    protected void removeShutdownHook() {
        if (m_shutdownHook != null) {
            try {
                // Runtime.removeShutdownHook throws IllegalStateException once the JVM is already
                // shutting down; that case is ignored.
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
            } catch (IllegalStateException e) {}
            // Cleared so that a second call does nothing.
            m_shutdownHook = null;
        }
    }

    /**
     * This handles shut down that is not initiated by Apollo.
     */
    protected final class ShutdownHook extends Thread
    {
        ShutdownHook() {
            super("ShutdownHook");
        }

        /**
         * Exits Apollo when the JVM shuts down.
         */
        @Override
        public void run() {
            Log.info(this, 1, "Shut down forced");
            exitNoPowerDown();
        }
    }

    /**
     * Exit the system. Static so it can be called with a return code even if an instance isn't created.
     * Shuts down the log before calling System.exit().
     * <p>
     * @param rc the return code
     */
    protected static void exit(int rc) {
        if (s_logControl == null) {
            // s_logControl is still null when exit is called before startup() has created the log
            // control.
            Log.installLog(null); // close if not already closed and flush any remaining output
        }
        else {
            s_logControl.shutdown(); // close the log and flush any remaining output
        }
        // System.exit does not return, so the log has to be shut down before this call.
        System.exit(rc);
    }
}
