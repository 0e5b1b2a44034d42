/*
 * Holds the acquisition-side services of a node on top of the shared services kept by
 * ApolloServiceLocator. These are data acquisition, counting and monitoring, store acquisition and
 * control, stream throttling, streaming, UDP and raw TCP receivers, the binder service and config
 * history. The constructor hands the shared services to the superclass and stores the rest. Each
 * getter then returns whatever was last stored, either by the constructor or by the matching
 * setter. The only object built here is a fresh ConfigHistoryServiceImpl; being abstract, the
 * class must be subclassed to be used.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.SystemStatus;
import ca.syberia.apollo.core.acq.monitor.DataCounter;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.acq.receiver.tcp.RawTcpReceiverManager;
import ca.syberia.apollo.core.acq.store.StoreAcquisition;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionLocator;
import ca.syberia.apollo.core.acq.store.StoreAvailabilityMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottleFactory;
import ca.syberia.apollo.core.acq.streaming.udp.DataStreamingManager;
import ca.syberia.apollo.core.acq.udp.UdpReceiverManager;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryService;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryServiceImpl;
import ca.syberia.apollo.core.configuration.history.ConfigHistoryServiceLocator;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.web.security.AuthorizationModel;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.SharedKeyHolder;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

import java.util.Collections;
import java.util.List;

/**
 * Implements the store acquisition, store control, config history and binder locator interfaces by
 * exposing the matching fields below.
 */
public abstract class ApolloAcquisitionServiceLocator extends ApolloServiceLocator
														implements StoreAcquisitionLocator, StoreControlLocator, ConfigHistoryServiceLocator, BinderServiceLocator {

	/**
	 * None of these fields is final: each can be replaced after construction through its setter,
	 * and each injected one is null if null was passed in.
	 */
	private DataAcquisition m_dataAcquisition;
	private DataCounter m_dataCounter;
	private DataMonitor m_dataMonitor;
	private ConfigHistoryService m_configHistoryService;
	private StoreAcquisition m_storeAcquisition;
	private StoreAvailabilityMonitor m_storeAvailabilityMonitor;
	private StoreControl m_storeControl;
	private StreamThrottleFactory m_throttle;
	private DataStreamingManager m_dataStreamingManager;	
	private UdpReceiverManager m_npUdpReceiverManager;
	private RawTcpReceiverManager m_rawTcpReceiverManager;
    private BinderService m_binderService;
	
	/**
	 * Thirteen of the 24 parameters are shared services passed straight to ApolloServiceLocator;
	 * the other eleven are stored in this class.
	 */
	protected ApolloAcquisitionServiceLocator(Discovery apolloDiscovery,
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
                                              RawTcpReceiverManager rawTcpReceiverManager) { 
		
		super(apolloDiscovery, authorizationModel, dataGuru, configService, packetSourceControl, id, realm, serverRegistry, securityService, keyHolder, storeRegistry, systemStatus, userAuthorization); 

		m_binderService = binderService;
		m_npUdpReceiverManager = npUdpReceiverManager;
				
		// setDataAcquisition is final, so this call cannot dispatch to a subclass override whose
		// fields are not yet initialized.
		setDataAcquisition(dataAcq); 
		// Assigned directly rather than through the protected, overridable setDataCounter, so no
		// subclass code runs here.
		m_dataCounter = dataCounter;
		setDataMonitor(dataMonitor); 

		// Not a constructor parameter: every locator builds its own ConfigHistoryServiceImpl,
		// which setConfigHistoryService can later replace.
		setConfigHistoryService(new ConfigHistoryServiceImpl());

		setStoreAcquisition(storeAcquisition);
		setStoreAvailabilityMonitor(storeAvailabilityMonitor);
		setStoreControl(storeControl);
		setThrottle(throttle);
		setDataStreamingManager(dataStreamingManager);
		setRawTcpReceiverManger(rawTcpReceiverManager);
	}
	
	/**
	 * Returns the shared immutable empty list, so this locator reports no secondary instruments
	 * and callers cannot add to the result.
	 */
	@Override
	public List<NetworkInstrument> getSecondaryInstruments() { 
		return Collections.emptyList(); 
	}

	@Override
	public DataAcquisition getDataAcquisition() {
		return m_dataAcquisition;
	}
	public final void setDataAcquisition(DataAcquisition consumer) {
		m_dataAcquisition = consumer;
	}
	
	@Override
    public DataMonitor getDataMonitor() {
		return m_dataMonitor;
	}
    public final void setDataMonitor(DataMonitor monitor) {
		m_dataMonitor = monitor;
	}
	
    @Override
	public DataCounter getDataCounter() {
		return this.m_dataCounter;
	}

	/**
	 * Protected and not final, so subclasses may replace the counter after construction or
	 * override how it is stored.
	 */
	protected void setDataCounter(DataCounter counter) {
		m_dataCounter = counter;
	}

    public final void setConfigHistoryService(ConfigHistoryService configHistoryService) {
		m_configHistoryService = configHistoryService;
	}
	public ConfigHistoryService getConfigHistoryService() {
		return m_configHistoryService;
	}

	public void setStoreAcquisition(StoreAcquisition acq) {
		m_storeAcquisition = acq;
	}
	@Override
	public StoreAcquisition getStoreAcquisition() {
		return m_storeAcquisition;
	}

    @Override
	public StoreAvailabilityMonitor getStoreAvailabilityMonitor() {
		return m_storeAvailabilityMonitor;
	}
    /**
     * Protected, like setDataCounter, so only subclasses and same-package code can replace the
     * availability monitor; every other setter here is public.
     */
    protected final void setStoreAvailabilityMonitor(StoreAvailabilityMonitor monitor) { 
    	m_storeAvailabilityMonitor = monitor; 
    }

    public final void setStoreControl(StoreControl theStoreControl) {
		m_storeControl = theStoreControl;
	}
	public StoreControl getStoreControl() {
		return m_storeControl;
	}
	
    /**
     * The getter is named getThrottleFactory while the field and setter say throttle; the value is
     * a StreamThrottleFactory, not a StreamThrottle.
     */
    @Override
	public StreamThrottleFactory getThrottleFactory() {
		return m_throttle;
	}
    public final void setThrottle(StreamThrottleFactory throttle) {
		m_throttle = throttle;
	}
	
	public DataStreamingManager getDataStreamingManager() {
		return m_dataStreamingManager;
	}
	public final void setDataStreamingManager(DataStreamingManager manager) {
		m_dataStreamingManager = manager;
	}

	/**
	 * Both the constructor and setNpUdpReceiverManager write this field directly; the getter
	 * returns whichever ran last.
	 */
	public UdpReceiverManager getNpUdpReceiverManager() {
		return m_npUdpReceiverManager;
	}
	public void setNpUdpReceiverManager(UdpReceiverManager npUdpReceiverManager) {
		this.m_npUdpReceiverManager = npUdpReceiverManager;
	}
	public void setRawTcpReceiverManger(RawTcpReceiverManager rawReceiverManager) {
		this.m_rawTcpReceiverManager = rawReceiverManager;
	}
	public RawTcpReceiverManager getRawTcpReceiverManager() {
		return m_rawTcpReceiverManager;
	}
    public BinderService getBinderService() {
        return m_binderService;
    }
	public void setBinderService(BinderService service) {
		m_binderService = service;
	}
}
