/*
 * Holds the objects that the Apollo project server exposes to the rest of the program and answers
 * each locator interface it implements from its own fields. The constructor passes the shared core
 * objects to ApolloServiceLocator and keeps the server-specific ones itself. Finder classes such
 * as FileLocationServiceFinder cast the global locator to one of these interfaces and call its
 * getter. Each getter therefore returns whatever the constructor or a later setter last stored.
 * The menu factory and store control are final. The project registry, file location, project
 * status, storeService and application configuration fields can be replaced through setters.
 */
package ca.syberia.apollo.server;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.MissionControlApollo;
import ca.syberia.apollo.core.SystemStatus;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.ui.ApolloMenuFactory;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationService;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceLocator;
import ca.syberia.apollo.server.project.ProjectRegistry;
import ca.syberia.apollo.server.project.ProjectRegistryLocator;
import ca.syberia.apollo.server.status.ProjectStatusService;
import ca.syberia.apollo.server.status.ProjectStatusServiceLocator;
import ca.syberia.apollo.server.store.b.g;
import ca.syberia.apollo.server.store.b.n;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.web.MenuFactory;
import ca.syberia.web.ServletApp;
import ca.syberia.web.WebUtilLocator;
import ca.syberia.web.security.AuthorizationModel;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.SharedKeyHolder;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

public class ApolloProjectServiceLocator extends ApolloServiceLocator implements ProjectRegistryLocator , FileLocationServiceLocator , ProjectStatusServiceLocator, g, ApplicationConfigurationServiceLocator, WebUtilLocator, StoreControlLocator {
	private static final String INITIAL_PAGE = "/";
	private ServletApp servletApp;
	private final ApolloMenuFactory menuFactory;
	private ProjectRegistry projectRegistry;
	private FileLocationService fileLocationService;
	private ProjectStatusService projectStatusService;
	private n storeService;
	private ApplicationConfigurationService applicationConfigurationService;
	private final StoreControl storeControl;
	
	
	/**
	 * The first thirteen core objects, apart from menuFactory, servletApp and applicationName, go
	 * to the superclass. The server-specific arguments are stored here, and the server passes null
	 * for several of them.
	 */
	public ApolloProjectServiceLocator(
			Discovery apolloDiscovery,
    		AuthorizationModel authorizationModel,
            ChannelDataGuru channelDataGuru, 
            GlobalConfigService configService_,
            GlobalPacketSourceControl globalPacketSourceControl,
            InstrumentId instrumentId,
            ApolloMenuFactory menuFactory,
            WebUserRealm realm,
            PacketSourceRegistry packetSourceRegistry,
            ServletApp servletApp,
            SecurityService securityService,
            SharedKeyHolder sharedKeyHolder,
            String applicationName,
            StoreRegistry storeRegistry,
            SystemStatus systemStatus,
            UserAuthorization userAuthorization,
            ProjectRegistry projectRegistry,
            FileLocationService fileLocationService,
            ProjectStatusService projectStatusService,
            n storeService,
            ApplicationConfigurationService applicationConfigurationService,
            StoreControl storeControl
            ){
		super(apolloDiscovery, authorizationModel, channelDataGuru, configService_, globalPacketSourceControl, instrumentId,
				realm, packetSourceRegistry, securityService,
				sharedKeyHolder, storeRegistry, systemStatus, userAuthorization);
		
		this.servletApp = servletApp;
		this.menuFactory = menuFactory;
		this.projectRegistry = projectRegistry;
		this.fileLocationService = fileLocationService;
		this.projectStatusService = projectStatusService;
		this.storeService = storeService;
		this.applicationConfigurationService =  applicationConfigurationService;
		this.storeControl = storeControl;
	}
	/**
	 * The server's store control, which keeps no store; internal packet sources listen to it.
	 */
	public StoreControl getStoreControl() {
		return storeControl;
	}
	public MenuFactory getMenuFactory() {
		return menuFactory;
	}
	public ServletApp getServletApp() {
		return servletApp;
	}
	/**
	 * The start page is the root of the web context.
	 */
	public String getInitialPage() {
		return INITIAL_PAGE;
	}
	/**
	 * The port of the web server that the mission control of this server uses.
	 */
	public int getWebPortNumber() {
		// Casts the system status to MissionControlApollo, so it throws ClassCastException for any
		// other kind. ApolloProjectServer passes itself as the system status, which satisfies the
		// cast.
		return ((MissionControlApollo) getSystemStatus()).getWebPortNumber();
	}
	public ProjectRegistry getProjectRegistry() {
		return projectRegistry;
	}
	public void setProjectRegistry(ProjectRegistry projectRegistry) {
		this.projectRegistry = projectRegistry;
	}
	public FileLocationService getFileLocationService() {
		return fileLocationService;
	}
	public void setFileLocationService(FileLocationService fileLocationService) {
		this.fileLocationService = fileLocationService;
	}
	public ProjectStatusService getProjectStatusService() {
		return projectStatusService;
	}
	public void setProjectStatusService(ProjectStatusService projectStatusService) {
		this.projectStatusService = projectStatusService;
	}
	/**
	 * Returns the storeService field as last set by the constructor or by setStoreService.
	 */
	public n c() {
		return storeService;
	}
	public void setStoreService(n storeService) {
		this.storeService = storeService;
	}
	public ApplicationConfigurationService getApplicationConfigurationService() {
		return applicationConfigurationService;
	}
	/**
	 * ApolloProjectServer calls this from serviceLocatorCreated, once its application
	 * configuration service has been built.
	 */
	public void setApplicationConfigurationService(
			ApplicationConfigurationService applicationConfigurationService) {
		this.applicationConfigurationService = applicationConfigurationService;
	}
}
