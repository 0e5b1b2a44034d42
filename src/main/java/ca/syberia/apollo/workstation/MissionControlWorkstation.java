package ca.syberia.apollo.workstation;

import ca.syberia.apollo.core.ApolloSecurityService;
import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.acq.AbstractMissionControlApolloAcquisition;
import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.receiver.tcp.RawTcpReceiverManager;
import ca.syberia.apollo.core.acq.receiver.tcp.TcpReceiverServiceFactoryImpl;
import ca.syberia.apollo.core.acq.streaming.throttle.ConfiguredThrottleFactory;
import ca.syberia.apollo.core.acq.udp.AsynchronousBlockToDataAcquisition;
import ca.syberia.apollo.core.acq.udp.NpUdpReceiverManager;
import ca.syberia.apollo.core.acq.udp.UdpReceiverServiceFactoryImpl;
import ca.syberia.apollo.core.channeldata.ChannelDataGuruImpl;
import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.log.LogDestinationFactory;
import ca.syberia.apollo.core.log.LogService;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.apollo.core.servlet.InstrumentIdServlet;
import ca.syberia.apollo.core.store.DefaultStoreControl;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.registry.StoreOpener;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.ui.ApolloFilterFactory;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.NetworkInstrumentImpl;
import ca.syberia.apollo.retrieval.binder.RetrievalBinderService;
import ca.syberia.apollo.retrieval.store.archive.ArchiveService;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters.ChannelCategory;
import ca.syberia.apollo.workstation.application.HttpRetryConfigurationServiceFinder;
import ca.syberia.apollo.workstation.application.WebServerServiceMonitor;
import ca.syberia.apollo.workstation.binder.channelindex.config.BinderChannelIndexConfigurationReadOnlyImpl;
import ca.syberia.apollo.workstation.binder.channelindex.config.BinderChannelIndexServiceImpl;
import ca.syberia.apollo.workstation.client.HttpPacketClient;
import ca.syberia.apollo.workstation.client.HttpSourceDescription;
import ca.syberia.apollo.workstation.client.HttpSourceRegistry;
import ca.syberia.apollo.workstation.config.ApolloWorkstationConfigServiceImpl;
import ca.syberia.apollo.workstation.config.ConfigServiceApolloWorkstation;
import ca.syberia.apollo.workstation.log.LogDestinationFactoryWorkstation;
import ca.syberia.apollo.workstation.log.LogServiceWorkstation;
import ca.syberia.apollo.workstation.services.FileSystemLocationServiceImpl;
import ca.syberia.apollo.workstation.store.StoreConfigurationWorkstation;
import ca.syberia.apollo.workstation.store.registry.AllStoreSpecificationFactory;
import ca.syberia.apollo.workstation.store.registry.NetworkStoreOpener;
import ca.syberia.apollo.workstation.store.registry.NetworkStoreSpecification;
import ca.syberia.apollo.workstation.store.registry.StoreRegistryWorkstationImpl;
import ca.syberia.apollo.workstation.util.IpAddressAndPort;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdFactory;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.progress.ProgressMonitor;
import ca.syberia.web.GenericHttpClient;
import ca.syberia.web.HttpClientFactory;
import ca.syberia.workstation.webserver.WorkstationServletApp;
import ca.syberia.web.security.MasterKeyHolder;
import ca.syberia.web.security.NmxRealm;
import ca.syberia.web.security.SecurityLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.Timer;

/**
 * The workstation: an Apollo acquisition program that keeps the packets it receives (over HTTP,
 * UDP and TCP) in its own store, streams them out, archives the store, and serves the core's and
 * the retrieval servlets and pages. Its store registry also reads the stores of other instruments
 * (network and discovery store specifications of its configuration, as proxy stores), it pulls
 * the live packets of the instruments that its network store specifications name, and it keeps a
 * binder channel index of the registry's stores. Its files are under the directory that the
 * environment variable APOLLO_LOCATION names (config/ and logs/).
 */
public class MissionControlWorkstation extends AbstractMissionControlApolloAcquisition
{
    /** The environment variable that names the root of the workstation's files. */
    public static final String APOLLO_LOCATION = "APOLLO_LOCATION";

    private static final String LOGIN_PAGE = "/pages/util/login.jsp";
    private static final String DEFAULT_CONTEXT = "/";

    private final FileSystemLocationServiceImpl m_locationService;
    /** Held here: its index keeps it, as its observer, only weakly. */
    private BinderChannelIndexServiceImpl m_binderChannelIndexService;
    private HttpPacketClient m_httpPacketClient;

    public MissionControlWorkstation() throws FileNotFoundException
    {
        m_locationService = new FileSystemLocationServiceImpl(APOLLO_LOCATION);
    }

    @Override
    protected void run()
    {
        try
        {
            installServiceLocator(getStartupMonitor());
            startServer();
            openStore(new ProgressMonitor("Open Store"));
            // a store that failed to open has already started the subsystems
            if (!isSubSystemsStarted())
            {
                startSubSystems();
            }
            startHttpPacketClient();
            new WebServerServiceMonitor().start();
        }
        catch (Exception e)
        {
            Log.fatal(this, 79, Log.appendStackTrace("Error during run() exiting... ", e));
            exit(RETURN_CODE_ERROR);
        }
    }

    /**
     * Starts the web server of the locator's servlet app on the port setting, with the locator's
     * realm and the Apollo filters.
     */
    private void startServer()
    {
        SecurityLocator locator = (SecurityLocator) GlobalServiceLocator.getServiceLocator();
        locator.getServletApp().startServer(getWebPortNumber(), DEFAULT_CONTEXT, locator.getRealm(),
            new ApolloFilterFactory());
        Log.info(this, 37, "Web Server has started on port " + getWebPortNumber());
    }

    /**
     * Pulls the live packets of each instrument that a network store specification of the registry
     * names and that tells its instrument id, over HTTP, into the acquisition; the client gives up
     * an instrument that serves no live packets.
     */
    private void startHttpPacketClient()
    {
        m_httpPacketClient = new HttpPacketClient(new AsynchronousBlockToDataAcquisition(getAcquisitionManager()),
            new Timer("HttpPacketClientRetries", true));
        for (StoreSpecification specification : StoreRegistryFinder.get().getStoreSpecifications())
        {
            if (specification instanceof NetworkStoreSpecification)
            {
                for (StoreOpener opener : specification.getStoreOpeners())
                {
                    IpAddressAndPort endPoint = ((NetworkStoreOpener) opener).getEndPoint();
                    try
                    {
                        GenericHttpClient client = new HttpClientFactory().getHttpClient("http://" + endPoint + InstrumentIdServlet.BASE_URI,
                            HttpRetryConfigurationServiceFinder.get().getNumHttpRetries(),
                            HttpRetryConfigurationServiceFinder.get().getHttpRetryIntervalMillis());
                        client.get();
                        // an instrument without an id of its own (a station) serves no live packets
                        if (client.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            HttpSourceDescription source = HttpSourceRegistry.get().getSource(new NetworkInstrumentImpl(
                                InstrumentIdFactory.load(client.getResponseBodyAsString()), InetAddress.getByName(endPoint.getIpAddress()),
                                System.currentTimeMillis(), null, endPoint.getPort()), null, null, true);
                            m_httpPacketClient.addConnection(source, new LiveAndHistoricalNpRetrievalParameters(-1L,
                                source.getFilter(), ChannelCategory.ALL, source.getShortTermComplete(), false));
                        }
                    }
                    catch (Exception e)
                    {
                        Log.warning(this, 80, "Could not pull live packets from " + endPoint, e);
                    }
                }
            }
        }
    }

    /**
     * Once the configuration is initialised: the UDP and TCP receivers that it configures, the
     * data archive service, the workstation's configuration service, and the binder channel index
     * service, initialised with the other services.
     */
    @Override
    protected void serviceLocatorCreated(ProgressMonitor monitor)
    {
        super.serviceLocatorCreated(monitor);
        ApolloWorkstationServiceLocator locator = (ApolloWorkstationServiceLocator) GlobalServiceLocator.getServiceLocator();
        locator.setNpUdpReceiverManager(NpUdpReceiverManager.create(
            new UdpReceiverServiceFactoryImpl(getAcquisitionManager(), getAcquisitionManager(), new NtFactory())));
        locator.setRawTcpReceiverManger(RawTcpReceiverManager.create(new TcpReceiverServiceFactoryImpl()));
        ArchiveService.create();
        locator.setApolloWorkstationConfigurationService(new ApolloWorkstationConfigServiceImpl());
        m_binderChannelIndexService = new BinderChannelIndexServiceImpl(new BinderChannelIndexConfigurationReadOnlyImpl());
        GlobalServiceLocator.registerServiceForInit(m_binderChannelIndexService);
    }

    @Override
    protected ApolloServiceLocator createServiceLocator() throws Exception
    {
        return new ApolloWorkstationServiceLocator(
            createApolloDiscovery(),
            getAuthModel(),
            RetrievalBinderService.create(),
            new ChannelDataGuruImpl(getPacketSourceFactory()),
            getGlobalConfigService(),
            getAcquisitionManager(),
            getDataCounter(),
            getAcquisitionManager(),
            getDataStreamingManager(),
            null, // the UDP receivers are made from the configuration, in serviceLocatorCreated
            getPacketSourceControl(),
            getInstrumentId(),
            NmxRealm.getEmptyRealm(),
            getPacketSourceRegistry(),
            getSecurityService(),
            new MasterKeyHolder(),
            getStoreAcquisition(),
            getStoreAcquisition(),
            new ConfiguredThrottleFactory(),
            getStoreControl(),
            createStoreRegistry(),
            this,
            getUserAuthorization(getAuthModel()),
            null, // the TCP receivers too
            m_locationService,
            new WorkstationServletApp());
    }

    /**
     * The registry of the stores that the workstation reads, its own store the default: local
     * stores, and proxy stores of the network and discovery store specifications.
     */
    protected StoreRegistry createStoreRegistry()
    {
        return new StoreRegistryWorkstationImpl(new AllStoreSpecificationFactory());
    }

    @Override
    protected AcquisitionManager createAcquisitionManager()
    {
        return createAcquisitionManager(AcquisitionManager.DEFAULT_MAX_MEMORY_USAGE);
    }

    @Override
    protected ConfigServiceApollo createConfigService(InstrumentId instrumentId)
    {
        return new ConfigServiceApolloWorkstation(instrumentId, getConfigHistoryCreator(), m_locationService.getConfigLocation());
    }

    @Override
    protected StoreControl createStoreControl()
    {
        return new DefaultStoreControl(new StoreConfigurationWorkstation(getInstrumentId()), getNewStoreFileId());
    }

    @Override
    protected boolean shouldOpenStore()
    {
        return true;
    }

    /**
     * The workstation keeps no discovery of its own.
     */
    @Override
    protected Discovery createApolloDiscovery()
    {
        return null;
    }

    /**
     * The workstation's web server has no accounts (no users or authorization model among its
     * files), so, as in the data server, its security is off.
     */
    @Override
    protected boolean turnSecurityOn()
    {
        return false;
    }

    @Override
    protected ApolloSecurityService createSecurityService()
    {
        return new ApolloSecurityService();
    }

    @Override
    protected LogService createLogService()
    {
        return new LogServiceWorkstation();
    }

    @Override
    protected LogDestinationFactory createLogDestinationFactory(File specifiedErrorLogDirectory)
    {
        return new LogDestinationFactoryWorkstation(getInitLogDirectory(), specifiedErrorLogDirectory);
    }

    @Override
    protected File getInitLogDirectory()
    {
        return m_locationService.getLogLocation();
    }

    @Override
    protected String getLoginPage()
    {
        return LOGIN_PAGE;
    }

    @Override
    protected int getModel()
    {
        return InstrumentId.APOLLO;
    }

    /**
     * A workstation has no serial number of its own: it is that of its licence (0 without one).
     */
    @Override
    public int getSerialNumber()
    {
        return getLicence().getSerialNumber();
    }
}
