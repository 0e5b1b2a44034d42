/*
 * Runs Apollo mission control as a server that keeps no store of its own. The constructor builds
 * the file location, project registry, project status and store services. run() then installs the
 * service locator, opens the store and starts the subsystems, and ends the process on any
 * exception. createServiceLocator() passes those services, together with the base class's
 * packet-source, security and configuration objects, to an ApolloProjectServiceLocator. Once the
 * locator exists, serviceLocatorCreated() builds the application configuration service and sets it
 * on the global locator, then initializes the project registry, validates the licence and
 * initializes the store service, in that order.
 */
package ca.syberia.apollo.server;

import ca.syberia.apollo.core.ApolloSecurityService;
import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.MissionControlApollo;
import ca.syberia.apollo.core.channeldata.ChannelDataGuruImpl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.discovery.AbstractDiscovery;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.core.finders.StoreCreationFinder;
import ca.syberia.apollo.core.gateway.ApolloGatewayFactory;
import ca.syberia.apollo.core.log.AbstractLogService;
import ca.syberia.apollo.core.log.LogDestinationFactory;
import ca.syberia.apollo.core.log.LogDestinationFactoryImpl;
import ca.syberia.apollo.core.log.LogService;
import ca.syberia.apollo.core.store.DefaultStoreControl;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryImpl;
import ca.syberia.apollo.core.ui.ApolloFilterFactory;
import ca.syberia.apollo.core.ui.ApolloMenuFactory;
import ca.syberia.apollo.server.c.c;
import ca.syberia.apollo.server.configuration.ConfigServiceApolloProject;
import ca.syberia.apollo.server.configuration.ResourceOwnerFactoryApolloProject;
import ca.syberia.apollo.server.configuration.StoreCreationResourceOwnerServer;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationService;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceImpl;
import ca.syberia.apollo.server.project.ProjectRegistry;
import ca.syberia.apollo.server.project.ProjectRegistryImpl;
import ca.syberia.apollo.server.status.ProjectStatusService;
import ca.syberia.apollo.server.status.ProjectStatusServiceImpl;
import ca.syberia.apollo.server.store.b.n;
import ca.syberia.apollo.server.store.b.p;
import ca.syberia.apollo.server.store.registry.AllStoreSpecificationFactory;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.licence.Licence;
import ca.syberia.licence.authentication.LicenceAuthenticationException;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.FilterFactory;
import ca.syberia.web.security.CredentialsServletFilter;
import ca.syberia.web.security.MasterKeyHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ApolloProjectServer extends MissionControlApollo {
	/**
	 * The store registry built in createStoreRegistry keeps at most this many store
	 * specifications.
	 */
	private static final int STORE_SPECIFICATION_STORAGE_LIMIT=16;
	/**
	 * Context-relative path that getLoginPage returns.
	 */
	private static final String LOGIN_PAGE = "/pages/util/login.jsp";

	/**
	 * Set once in the constructor; createLogDestinationFactory, createLogService and
	 * getInitLogDirectory all resolve their directories through it.
	 */
	private final FileLocationService locationService;
	private final ProjectRegistry projectRegistry;
	private final ProjectStatusService projectStatusService;
	private final n storeService;
	/**
	 * Not final because it is only created in serviceLocatorCreated, so it is null before that
	 * method runs.
	 */
	private ApplicationConfigurationService applicationConfigurationService;

	/**
	 * Filled in by the first getInstrumentId call and reused afterwards.
	 */
	private InstrumentId instrumentId;


	/**
	 * Builds the services in this order; createLocationService throws a RuntimeException when
	 * APOLLO_LOCATION is unset or its directory is missing, so construction fails before any other
	 * service exists.
	 */
	public ApolloProjectServer(String initFile) { 
		locationService = createLocationService();
		projectRegistry = createProjectRegistry();
		projectStatusService = createProjectStatusService();
		storeService = createStoreService();
	}


	/**
	 * Creates the id on the first call through the overridable createInstrumentId, then returns
	 * that same object on later calls.
	 */
	public InstrumentId getInstrumentId() {
		if (instrumentId == null) {
			instrumentId = createInstrumentId();
		}
		return instrumentId;
	}

	protected InstrumentId createInstrumentId() {
		// Combines the same 12 that getModel returns with the serial number read from the licence.
		return new InstrumentId(12, getSerialNumber());
	}

	public int getSerialNumber() {
		// The instrument ID uses the serial number of the licence
		Licence licence = getLicence();

		// getLicence builds a new ApolloLicence on every call, so this reads the serialNumber
		// field of a newly constructed object.
		return licence.getSerialNumber();
	}

	protected boolean validLicence(Licence licence) {
		return true;
	}

	protected boolean shouldOpenStore() {
		return false;
	}


	/**
	 * Any exception from these three steps is caught and passed to exitOnError, which ends the
	 * process with status 1.
	 */
	protected void run() {
		try {
			installServiceLocator(getStartupMonitor());

			openStore(new ProgressMonitor( "Open Store" ));

			startSubSystems();
		} catch(Exception e) {
			exitOnError("Error during run() exiting... ", e);
		}

	}

	protected boolean shouldHaveStore() {
		// isStoreSupported always returns false, so the && short-circuits and storeExists is never
		// called; the result is always false.
		return isStoreSupported() && storeExists();
	}
	

	protected void exitOnError(String msg, Throwable t) {
		// Folds the throwable's stack trace into the message text so that the fatal log entry
		// carries both.
		String fullMsg = Log.appendStackTrace(msg, t);
		exitOnError(fullMsg);
	}

	/**
	 * Logs the message as fatal, prints a short notice to standard output, then calls
	 * System.exit(1), so this method never returns normally.
	 */
	protected void exitOnError(String msg) {
		// tell the log that we're at the end
		Log.fatal(this, 79, msg);
		
		System.out.println("A fatal error has occurred. Please consult the log file.");

		System.exit(1);
	}

	protected int getModel() {
		return 12;
	}

	/**
	 * A failure is logged rather than rethrown, and the "Finished" message below is logged whether
	 * or not the rebuild succeeded.
	 */
	public void rebuildStore() {
		try {
			if (Log.isInfo()) {
				Log.info( this, 67 , "Rebuilding the store ..." );
			}

			getStoreControl().rebuildStore();

		} catch(Exception e) {
			if (Log.isError()) {
				Log.error(this, 65, "Error rebuilding Store", e);
			}
		} 
		if (Log.isInfo()) {
			Log.info( this, 68, "Finished rebuilding the store." );
		}
	}
	
	
	@Override
	protected String getNewStoreFileId() {
		// The cast assumes the store creation resource owner is a
		// StoreCreationResourceOwnerServer; any other kind throws ClassCastException.
		String storeFileId = ((StoreCreationResourceOwnerServer)StoreCreationFinder.get()).getStoreFileId();
		// An empty id means none was configured, so the superclass picks the id; a non-empty id,
		// such as "abc", is returned unchanged.
		if (storeFileId.length() == 0) {
			return super.getNewStoreFileId();
		}
		return storeFileId;
	}

	protected ResourceOwnerFactory createResourceOwnerFactory() {
		return new ResourceOwnerFactoryApolloProject();
	}

	protected File getInitLogDirectory() {
		// Resolves to the logs subdirectory of the APOLLO_LOCATION root.
		return locationService.getLogDirectory();
	}
	
	protected ApolloMenuFactory createMenuFactory() {
		return null;
	}

	public boolean isDesktopMode() {
		return false;
	}

	public boolean isServerMode() {
		return true;
	}

	protected boolean turnSecurityOn() {
		return false;
	}

	/**
	 * Arguments are positional and must follow the ApolloProjectServiceLocator constructor order.
	 * Discovery, menu factory, user realm, servlet app and application name are passed as null.
	 * The server itself is passed as the system status. applicationConfigurationService is passed
	 * as whatever the field holds at this point, and serviceLocatorCreated later sets the real one
	 * on the locator.
	 */
	protected ApolloServiceLocator createServiceLocator() throws Exception {
		InstrumentId id = getInstrumentId();

		return new ApolloProjectServiceLocator(
				null, // discovery
				getAuthModel(), 
				new ChannelDataGuruImpl(getPacketSourceFactory()),
				getGlobalConfigService(),
				getPacketSourceControl(), 
				id,
				null, // menu factory
				null,
				getPacketSourceRegistry(),
				null,
				getSecurityService(),
				new MasterKeyHolder(),
				null,
				createStoreRegistry(),
				this,
				getUserAuthorization(getAuthModel()),
				projectRegistry,
				locationService,
				projectStatusService,
				storeService,
				applicationConfigurationService,
				getStoreControl());
	}

	/**
	 * Builds a new registry on each call, with the storage limit applied before it is handed out.
	 */
	private StoreRegistry createStoreRegistry() {
		StoreRegistry storeRegistry = new StoreRegistryImpl(new AllStoreSpecificationFactory());
		storeRegistry.setStoreSpecificationStorageLimit(STORE_SPECIFICATION_STORAGE_LIMIT);
		return storeRegistry;
	}
	
	private ProjectRegistry createProjectRegistry() {
		return new ProjectRegistryImpl();
	}
	
	/**
	 * Wraps the checked FileNotFoundException in a RuntimeException after logging it, because the
	 * constructor that calls this has no throws clause.
	 */
	private FileLocationService createLocationService() {
		try {
			return new FileSystemLocationService();
		} catch ( FileNotFoundException e ) {
			Log.error(this, 1, "Unable to instantiate File system Location Service - " + e.getMessage() , e);
			throw new RuntimeException( "Unable to instantiate File system Location Service - " + e.getMessage(), e );
		}
	}
	
	private ProjectStatusService createProjectStatusService() {
		return new ProjectStatusServiceImpl();
	}
	
	private n createStoreService() {
		return new p();
	}
	
	/**
	 * Only serviceLocatorCreated calls this, after the global service locator exists.
	 */
	private ApplicationConfigurationService createApplicationConfigurationService() {
		return new ApplicationConfigurationServiceImpl();
	}

	protected ApolloSecurityService createSecurityService() {
		return new ApolloSecurityService();
	}


	protected AbstractDiscovery createAbstractDiscovery() {
		return null;
	}
	
	private boolean isStoreSupported() {
		// Because this returns false, shouldHaveStore is false as well.
		return false;
	}


	public void resetStore() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The checked FileNotFoundException from the project config service is rethrown unchecked,
	 * with its message added to the text.
	 */
	protected ConfigServiceApollo createConfigService( InstrumentId instrumentId ) {
		try {
			return new ConfigServiceApolloProject( instrumentId );
		} catch (FileNotFoundException e) {
			throw new RuntimeException( "Unable to instantiate Config Service -- " + e.getMessage(), e );
		}
	}


	protected void stopSubSystems() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void serviceLocatorCreated(ProgressMonitor monitor) {
		// The superclass runs first, so the global service locator exists before the cast below.
		// The cast holds because createServiceLocator builds an ApolloProjectServiceLocator.
		super.serviceLocatorCreated(monitor);
		// The service is set on the locator before the registry, licence and store-service steps
		// run, so any of them that looks it up through the locator finds it.
		applicationConfigurationService = createApplicationConfigurationService();
		((ApolloProjectServiceLocator)GlobalServiceLocator.getServiceLocator()).setApplicationConfigurationService( applicationConfigurationService );
		initProjectRegistry();
		validateLicence();
		initStoreService();
	}

	
	private void initProjectRegistry() {
		projectRegistry.init();
	}
	
	/**
	 * A LicenceAuthenticationException is only logged, so startup continues after a failed
	 * validation.
	 */
	private void validateLicence() {
		try {
			// the validator checks the licence when it is constructed
			new c();
		} catch ( LicenceAuthenticationException e ) {
			Log.error(this, 80, "A problem occurred when validating the license", e);
		}
	}
	
	private void initStoreService() {
		storeService.init();
	}
	

	protected FilterFactory createFilterFactory() {
		ApolloFilterFactory apolloFilterFactory = new ApolloFilterFactory();

		apolloFilterFactory.addFilter("CredentialsRequestFilter",
										"/*",
										CredentialsServletFilter.class.getName());

		return apolloFilterFactory;
	}

	@Override
	protected PacketSourceGatewayFactory createPacketSourceGatewayFactory() {
		return new ApolloGatewayFactory();
	}
	
	@Override
	protected LogDestinationFactory createLogDestinationFactory( File specifiedErrorLogDirectory ) {
		// the log and the error log both go to the log directory of the location service
		return new LogDestinationFactoryImpl( locationService.getLogDirectory(), locationService.getLogDirectory() );
	}

	@Override
	protected LogService createLogService() {
		// The directory is read from the location service on each call and returned as an absolute
		// path string.
		return new AbstractLogService() {
			@Override
			public String getLogDirectory() {
				return locationService.getLogDirectory().getAbsolutePath();
			}
		};
	}

	@Override
	protected StoreControl createStoreControl() {
		// no store configuration and no store file: this server does not keep a store of its own
		return new DefaultStoreControl( null, null );
	}

	@Override
	protected String getLoginPage() {
		return LOGIN_PAGE;
	}

	@Override
	protected Licence getLicence() {
		return new ApolloLicence();
	}

	@Override
	protected Discovery createApolloDiscovery() {
		return createAbstractDiscovery();
	}

	/**
	 * Licence held entirely in memory: the constructor sets the creation time to now, the product
	 * name and enabled, and most other members return fixed values or ignore their arguments.
	 */
	private class ApolloLicence implements Licence {

		private int serialNumber;

		private Date creationDate;

		private String productName;

		private boolean enabled;

		public ApolloLicence() {
			creationDate = new Date();
			productName = "ApolloProject";
			enabled = true;
		}

		public void setFeature(String fieldInfo, boolean value) {
		}

		public boolean isFeatureEnabled(String key) {
			return true;
		}

		public void setTypeValuePair(NmxField type, NmxField value) {

		}

		public NmxField getValue(NmxField type) {
			return null;
		}

		public Map<NmxField,NmxField> getTypeValuePairs() {
			return null;
		}

        public int getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(int serialNumber) {
            this.serialNumber = serialNumber;
        }

		public Date getCreationDate() {
			return creationDate;
		}

		public String getCreationDateString() {
			// Formats with SimpleDateFormat's default pattern for the default locale, so the text
			// depends on the JVM locale.
			return (new SimpleDateFormat()).format(creationDate);
		}

		public void setCreationDate(String date) {
			throw new UnsupportedOperationException("License.setCreationDate() is not supported in this temporary implementation");
		}

        public Date getEnforcementDate() {
            return null;
        }

        public void setEnforcementDate(Date enforcementDate) {

        }

		public Date getExpirationDate() {
			return null;
		}

		public String getExpirationDateString() {
			return "";
		}

		public long getExpirationDateMillis() {
		    // The largest long value, which sorts after every real timestamp in milliseconds.
		    return Long.MAX_VALUE;
		}

		public void setExpirationDate(String date) {
			throw new UnsupportedOperationException("License.setExpirationDate() is not supported in this temporary implementation");
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void writeFile(String fileName) {
			throw new UnsupportedOperationException("License.writeFile() is not supported in this implementation");
		}

		public void readFile(String fileName) {
			throw new UnsupportedOperationException("License.readFile() is not supported in this implementation");
		}
		public void clear(){
		}
		
        public void setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
        }

        public void setExpirationDate(Date expirationDate) {
            
        }
		public void setExpirationDateMillis(long expirationDate) {
			
		}

	}

}
