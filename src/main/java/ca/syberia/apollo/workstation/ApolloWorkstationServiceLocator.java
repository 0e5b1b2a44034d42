/*
 * Hands the workstation's services to the rest of the program through one object. The constructor
 * passes twenty-four services to the acquisition locator and keeps the file location service and
 * servlet app it is given. The HTTP retry and discovery factory services are built with the
 * locator. The configuration service is null at first: MissionControlWorkstation builds the
 * locator in createServiceLocator and sets that service later, in serviceLocatorCreated, so
 * callers must not need it before then.
 */
package ca.syberia.apollo.workstation;

import ca.syberia.apollo.core.MissionControlApollo;
import ca.syberia.apollo.core.SystemStatus;
import ca.syberia.apollo.core.acq.ApolloAcquisitionServiceLocator;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.receiver.tcp.RawTcpReceiverManager;
import ca.syberia.apollo.core.acq.store.StoreAcquisition;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingManager;
import ca.syberia.apollo.core.acq.udp.UdpReceiverManager;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationService;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceImpl;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceLocator;
import ca.syberia.apollo.workstation.config.ApolloWorkstationConfigService;
import ca.syberia.apollo.workstation.config.ApolloWorkstationConfigServiceLocator;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryService;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceImpl;
import ca.syberia.apollo.workstation.services.DiscoveryFactoryServiceLocator;
import ca.syberia.apollo.workstation.services.FileSystemLocationServiceImpl;
import ca.syberia.apollo.workstation.services.FileSystemLocationServiceLocator;
import ca.syberia.binder.services.BinderService;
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
import ca.syberia.workstation.services.WorkstationFileSystemLocationServiceLocator;

/**
 * The workstation's services: the acquisition's, its file locations, its web server's servlet
 * app, and what its remote stores use (HTTP retries, discovery) and its configuration service.
 */
public class ApolloWorkstationServiceLocator extends ApolloAcquisitionServiceLocator
    implements FileSystemLocationServiceLocator, WorkstationFileSystemLocationServiceLocator, WebUtilLocator,
    HttpRetryConfigurationServiceLocator, DiscoveryFactoryServiceLocator, ApolloWorkstationConfigServiceLocator
{
    /**
     * A single slash, the same root as the context that MissionControlWorkstation starts its web
     * server on.
     */
    private static final String INITIAL_PAGE = "/";

    /**
     * Kept as the implementation type so that its getter can return that type, not just the
     * interface.
     */
    private final FileSystemLocationServiceImpl m_fileSystemLocationService;
    /**
     * Supplied by the caller; MissionControlWorkstation starts its web server through this
     * object's getter.
     */
    private final ServletApp m_servletApp;
    /**
     * Built with the locator rather than passed in, so each locator owns its own retry settings
     * object.
     */
    private final HttpRetryConfigurationService m_httpRetryConfigurationService = new HttpRetryConfigurationServiceImpl();
    /**
     * Built with the locator, like the retry service, so it is never null.
     */
    private final DiscoveryFactoryService m_discoveryFactoryService = new DiscoveryFactoryServiceImpl();
    /**
     * Volatile because it is set after construction, so threads that read it later see the write.
     * Until the setter runs, the getter returns null.
     */
    private volatile ApolloWorkstationConfigService m_configurationService;

    /**
     * Every argument is stored as given, with no null checks here. MissionControlWorkstation
     * passes null for the UDP and TCP receiver managers and sets them afterwards through the
     * inherited setters.
     */
    public ApolloWorkstationServiceLocator(Discovery apolloDiscovery,
                                           AuthorizationModel authorizationModel,
                                           BinderService binderService,
                                           ChannelDataGuru dataGuru,
                                           GlobalConfigService configService,
                                           DataAcquisition dataAcq,
                                           DataCounter dataCounter,
                                           DataMonitor dataMonitor,
                                           DataStreamingManager dataStreamingManager,
                                           UdpReceiverManager npUdpReceiverManager,
                                           GlobalPacketSourceControl packetSourceControl,
                                           InstrumentId id,
                                           WebUserRealm realm,
                                           PacketSourceRegistry serverRegistry,
                                           SecurityService securityService,
                                           SharedKeyHolder keyHolder,
                                           StoreAcquisition storeAcquisition,
                                           StoreAvailabilityMonitor storeAvailabilityMonitor,
                                           StreamThrottleFactory throttle,
                                           StoreControl storeControl,
                                           StoreRegistry storeRegistry,
                                           SystemStatus systemStatus,
                                           UserAuthorization userAuthorization,
                                           RawTcpReceiverManager rawTcpReceiverManager,
                                           FileSystemLocationServiceImpl fileSystemLocationService,
                                           ServletApp servletApp)
    {
        // All services except the last two belong to the acquisition locator, which owns and
        // exposes them.
        super(apolloDiscovery, authorizationModel, binderService, dataGuru, configService, dataAcq, dataCounter,
            dataMonitor, dataStreamingManager, npUdpReceiverManager, packetSourceControl, id, realm, serverRegistry,
            securityService, keyHolder, storeAcquisition, storeAvailabilityMonitor, throttle, storeControl,
            storeRegistry, systemStatus, userAuthorization, rawTcpReceiverManager);
        // The same instance that MissionControlWorkstation uses for its config and log locations,
        // so both read the same directories.
        m_fileSystemLocationService = fileSystemLocationService;
        m_servletApp = servletApp;
    }

    /**
     * The start page is the root of the web context.
     */
    @Override
    public String getInitialPage()
    {
        return INITIAL_PAGE;
    }

    /**
     * The port of the web server that the workstation's mission control starts.
     */
    @Override
    public int getWebPortNumber()
    {
        // Reads the port from the system status given to the constructor. If that object is not a
        // MissionControlApollo, the cast throws ClassCastException.
        return ((MissionControlApollo) getSystemStatus()).getWebPortNumber();
    }

    @Override
    public ServletApp getServletApp()
    {
        // Returns the constructor argument unchanged.
        return m_servletApp;
    }

    /**
     * The workstation's pages have no menus of their own.
     */
    @Override
    public MenuFactory getMenuFactory()
    {
        // Any caller that asks this locator for menus gets null and must check for it.
        return null;
    }

    @Override
    public FileSystemLocationServiceImpl getFileSystemLocationService()
    {
        // Returns the constructor argument with its concrete type, so callers can use the
        // implementation's own methods.
        return m_fileSystemLocationService;
    }

    @Override
    public HttpRetryConfigurationService getHttpRetryConfigurationService()
    {
        // Always the same instance, created when the locator was.
        return m_httpRetryConfigurationService;
    }

    @Override
    public DiscoveryFactoryService getDiscoveryFactoryService()
    {
        // Always the same instance, created when the locator was.
        return m_discoveryFactoryService;
    }

    /**
     * @return the configuration service, which is set once the configuration is initialised
     */
    @Override
    public ApolloWorkstationConfigService getApolloWorkstationConfigurationService()
    {
        // Returns null if read before setApolloWorkstationConfigurationService has run.
        return m_configurationService;
    }

    /**
     * Called once the configuration is initialised. A later call replaces the service that every
     * subsequent getter call returns.
     */
    public void setApolloWorkstationConfigurationService(ApolloWorkstationConfigService configurationService)
    {
        m_configurationService = configurationService;
    }
}
