/*
 * Abstract holder of the Apollo services, reached statically through getServiceLocator, which
 * casts the globally registered locator to this type. The constructors store the injected services
 * in fields, build the schema locator, watchdog, RESTful registry and discovery composite
 * themselves, and use a MetadataLocatorWithMissingModel when no metadata locator is given. Most
 * getters return their field directly, so whatever a setter last stored is what later callers see,
 * while metadata calls pass through to the locator fixed at construction. Discovery has two views:
 * getApolloDiscovery returns a single source field, and getDiscovery returns a composite that
 * grows through addDiscovery. Subclasses supply the initial page and the web port.
 */
package ca.syberia.apollo.core;

import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.ChannelDataGuruLocator;
import ca.syberia.apollo.core.channeldata.packetsource.GlobalPacketSourceControl;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceControlLocator;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistryLocator;
import ca.syberia.apollo.core.meta.MetadataLocatorWithMissingModel;
import ca.syberia.apollo.core.store.StoreLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistry;
import ca.syberia.apollo.discovery.ApolloDiscoveryLocator;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.apollo.discovery.DiscoveryComposite;
import ca.syberia.apollo.discovery.DiscoveryLocator;
import ca.syberia.cfg.ConfigServiceLocator;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionLocator;
import ca.syberia.licence.Licence;
import ca.syberia.licence.LicenceLocator;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;
import ca.syberia.meta.UniversalMetadata;
import ca.syberia.rdf.SchemaLocator;
import ca.syberia.rdf.SchemaModel;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Version;
import ca.syberia.util.criticalservice.ServiceWatchdog;
import ca.syberia.util.criticalservice.ServiceWatchdogImpl;
import ca.syberia.util.criticalservice.ServiceWatchdogLocator;
import ca.syberia.web.restful.RestfulRegistryServiceLocator;
import ca.syberia.web.restful.RestfulResourceRegistry;
import ca.syberia.web.restful.RestfulResourceRegistryImpl;
import ca.syberia.web.security.AuthorizationModel;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;
import ca.syberia.web.security.SharedKeyHolder;
import ca.syberia.web.security.UserAuthorization;
import ca.syberia.web.security.WebUserRealm;

/**
 * <p>Description: static factory class for providing Apollo service
 * objects</p>
 */
public abstract class ApolloServiceLocator
    implements ApolloDiscoveryLocator,
    ChannelDataGuruLocator,
    ConfigServiceLocator,
    DiscoveryLocator,
    LicenceLocator,
    PositionLocator,
    MetadataLocator,
    PacketSourceControlLocator,
    PacketSourceRegistryLocator,
    SecurityLocator,
    StoreLocator,
    SystemStatusLocator, ServiceWatchdogLocator,
    RestfulRegistryServiceLocator, ApolloControlLocator, SystemVersionLocator, SchemaLocator
{
      
    /**
     * Throws ClassCastException if the global locator was registered as a different type.
     */
    public static ApolloServiceLocator getServiceLocator()
    {
        // If the global lookup yields null, the cast passes it through, so callers get null rather
        // than a ClassCastException.
        return (ApolloServiceLocator) GlobalServiceLocator.getServiceLocator();
    }
    
    /**
     * Same as the full constructor, but uses a MetadataLocatorWithMissingModel for metadata.
     */
    protected ApolloServiceLocator(
        Discovery              apolloDiscovery,
        AuthorizationModel     authorizationModel,
        ChannelDataGuru        dataGuru,
        GlobalConfigService    configService,
        GlobalPacketSourceControl thePacketSourceControl,
        InstrumentId           id,
        WebUserRealm           realm,
        PacketSourceRegistry   sohSourceRegistry,
        SecurityService        security,
        SharedKeyHolder        keyHolder,
        StoreRegistry          storeRegistry,
        SystemStatus           systemStatus,
        UserAuthorization      theUserAuthorization)
    {
        // A new MetadataLocatorWithMissingModel is made for each locator built this way, so no
        // metadata locator object is shared between two such instances.
        this(apolloDiscovery, authorizationModel, dataGuru, configService, thePacketSourceControl, id, realm,
            sohSourceRegistry, security, keyHolder, storeRegistry, systemStatus, theUserAuthorization, new MetadataLocatorWithMissingModel());
    }


    /**
     * The schema locator, watchdog, RESTful registry and discovery composite are created here
     * rather than passed in.
     */
    protected ApolloServiceLocator(
        Discovery              apolloDiscovery,
        AuthorizationModel     authorizationModel,
        ChannelDataGuru        dataGuru,
        GlobalConfigService    configService,
        GlobalPacketSourceControl thePacketSourceControl,
        InstrumentId           instrumentId,
        WebUserRealm           realm,
        PacketSourceRegistry   sohSourceRegistry,
        SecurityService        security,
        SharedKeyHolder        keyHolder,
        StoreRegistry          storeRegistry,
        SystemStatus           systemStatus,
        UserAuthorization      theUserAuthorization,
        MetadataLocator meta)
    {        
        // No argument is checked for null here; a null service only shows up when a caller of the
        // matching getter uses it.
        m_instrumentId = instrumentId;
        m_storeRegistry         = storeRegistry;
        m_apolloDiscovery       = apolloDiscovery;
        m_configService         = configService;
        m_authorizationModel    = authorizationModel;
        m_userAuthorization     = theUserAuthorization;
        m_security              = security;
        m_realm                 = realm;
        m_keyHolder             = keyHolder;
        m_sohSourceRegistry     = sohSourceRegistry;
        m_dataGuru              = dataGuru;
        m_packetSourceControl   = thePacketSourceControl;
        m_systemStatus          = systemStatus;
        // These three are built here rather than passed in; setSchemaLocator and
        // setServiceWatchdog can replace the first two later, but the RESTful registry field is
        // final and has no setter.
        m_schemaLocator         = new ApolloSchemaLocator();
        m_serviceWatchdog       = new ServiceWatchdogImpl();
        m_restfulRegistry       = new RestfulResourceRegistryImpl();
        // The composite starts with apolloDiscovery; more sources join only through addDiscovery.
        m_discovery             = new DiscoveryComposite();
        m_discovery.addDiscovery(apolloDiscovery);
        // If meta is null, every metadata getter and setMetadata throws NullPointerException,
        // because each one dereferences this field.
        m_metadataLocator = meta;
    }
    
    /**
     * Subclasses supply the start page and the web port.
     */
    public abstract String getInitialPage();

    public abstract int getWebPortNumber();
    
    
    public Version getSystemVersion()
	{
		// Comes from the shared ApolloVersion instance, not from state held here.
		return ApolloVersion.getInstance();
	}

    
    public Position getPosition()
    {
        // No position is known at this level, so NULL_POSITION is returned instead of null.
        return Position.NULL_POSITION;
    }

    
    /**
     * Like the other final setters, this cannot be overridden; the new value is seen by later
     * getter calls.
     */
    public final void setPacketSourceControl(GlobalPacketSourceControl thePacketSourceControl)
    {
        m_packetSourceControl = thePacketSourceControl;
    }

    
    /**
     * Returns whatever setPacketSourceControl last stored, or the constructor argument if it was
     * never called.
     */
    public GlobalPacketSourceControl getPacketSourceControl()
    {
        return m_packetSourceControl;
    }

    public final void setKeyHolder(SharedKeyHolder keyHolder)
    {
        m_keyHolder = keyHolder;
    }
    
    
    /**
     * Protected, so only subclasses can replace the realm.
     */
    protected void setRealm(WebUserRealm realm)
    {
        m_realm = realm;
    }

    public StoreRegistry getStoreRegistry()
    {
        return m_storeRegistry;
    }

    public final void setStoreRegistry(StoreRegistry registry)
    {
        m_storeRegistry = registry;
    }


	/**
	 * All metadata calls delegate to the locator fixed at construction; it cannot be replaced.
	 */
	public UniversalMetadata getUniversalMetadata()
	{
		return m_metadataLocator.getUniversalMetadata();
	}


	public GlobalMetadata getMetadata()
	{
		return m_metadataLocator.getMetadata();
	}


	public MetadataSource getMetadataSource(String keycode) throws NoMetadataSourceException
	{
		// A NoMetadataSourceException from the metadata locator propagates unchanged to the
		// caller.
		return m_metadataLocator.getMetadataSource(keycode);
	}


	public MetadataSource getDefaultMetadataSource() throws NoMetadataSourceException
	{
		// As with getMetadataSource, any NoMetadataSourceException comes straight from the
		// metadata locator.
		return m_metadataLocator.getDefaultMetadataSource();
	}


	public boolean isMetadataSourceAvailable()
	{
		return m_metadataLocator.isMetadataSourceAvailable();
	}


    public SchemaModel getSchema()
    {
        // The schema locator is read on each call, so a locator passed to setSchemaLocator takes
        // effect on the next call.
        return m_schemaLocator.getSchema();
    }

    /**
     * Replaces the ApolloSchemaLocator created in the constructor.
     */
    public final void setSchemaLocator(SchemaLocator schemaLocator)
    {
        m_schemaLocator = schemaLocator;
    }


    /**
     * Null until setLicence is called; neither constructor sets it.
     */
    public Licence getLicence()
    {
        return m_licence;
    }

    /**
     * Not final, unlike most setters here, so a subclass may override it; setSecurityService,
     * setDataGuru, setMetadata and setApolloControl are open in the same way.
     */
    public void setLicence(Licence licence)
    {
        m_licence = licence;
    }

    
    public InstrumentId getInstrumentId()
    {
        return m_instrumentId;
    }

    protected void setInstrumentId(InstrumentId instrumentId)
    {
        // Protected, so only a subclass can change the instrument id; getInstrumentId returns the
        // new value at once.
        m_instrumentId = instrumentId;
    }

    
    public final void setGlobalConfigService(GlobalConfigService configService)
    {
        m_configService = configService;
    }

    public GlobalConfigService getGlobalConfigService()
    {
        return m_configService;
    }


    public AuthorizationModel getAuthorizationModel()
    {
        return m_authorizationModel;
    }

    
    public final void setAuthorizationModel(AuthorizationModel model)
    {
        m_authorizationModel = model;
    }


    public SecurityService getSecurityService()
    {
        return m_security;
    }


    public void setSecurityService(SecurityService security)
    {
        // Replacing the security service does not touch the realm, key holder or authorization
        // objects; each has its own field and setter.
        m_security = security;
    }


    public WebUserRealm getRealm()
    {
        return m_realm;
    }


    public SharedKeyHolder getSharedKeyHolder()
    {
        return m_keyHolder;
    }

    public final void setUserAuthorization(UserAuthorization theUserAuthorization)
    {
        m_userAuthorization = theUserAuthorization;
    }

    public UserAuthorization getUserAuthorization()
    {
        // Returns the constructor argument until setUserAuthorization stores a different one.
        return m_userAuthorization;
    }


    public final void setSystemStatus(SystemStatus systemStatus)
    {
        m_systemStatus = systemStatus;
    }

    public SystemStatus getSystemStatus()
    {
        return m_systemStatus;
    }

    
    public PacketSourceRegistry getPacketSourceRegistry()
    {
        // Written by setServerRegistry as well as the constructor; both update this same field.
        return m_sohSourceRegistry;
    }

    /**
     * Updates the same field that getPacketSourceRegistry returns.
     */
    public final void setServerRegistry(PacketSourceRegistry sohSourceRegistry)
    {
        m_sohSourceRegistry = sohSourceRegistry;
    }
    
    public ChannelDataGuru getDataGuru()
    {
        return m_dataGuru;
    }
         
    public void setDataGuru(ChannelDataGuru theGuru)
    {
        // Later callers of getDataGuru see the new guru; objects that already fetched the old one
        // keep it.
        m_dataGuru = theGuru;
    }
    
    /**
     * Passed to the metadata locator; no copy is kept in this class.
     */
    public void setMetadata(GlobalMetadata theGlobalMeta)
    {
    	m_metadataLocator.setMetadata(theGlobalMeta);
    }

    /**
     * Changes only what getApolloDiscovery returns. The composite behind getDiscovery still holds
     * the instance given to the constructor.
     */
    public final void setApolloDiscovery(Discovery apolloDiscovery)
    {
        m_apolloDiscovery = apolloDiscovery;
    }

    
    public Discovery getApolloDiscovery()
    {
        return m_apolloDiscovery;
    }

    
    /**
     * Appends a source to the composite returned by getDiscovery.
     */
    protected final void addDiscovery(Discovery extraDiscovery)
    {
        m_discovery.addDiscovery(extraDiscovery);
    }
    
    
    public Discovery getDiscovery()
    {
        // The composite always holds at least the constructor's apolloDiscovery, plus any sources
        // added later through addDiscovery.
        return m_discovery;
    }
    

    /**
     * Replaces the ServiceWatchdogImpl created in the constructor.
     */
    protected void setServiceWatchdog(ServiceWatchdog serviceWatchdog)
    {
        m_serviceWatchdog = serviceWatchdog;
    }
    
    public ServiceWatchdog getServiceWatchdog()
    {
        return m_serviceWatchdog;
    }
    
	@Override
	public RestfulResourceRegistry getRestfulRegistry() {
		// Returns the same registry instance for the whole life of the locator, since the field is
		// final and has no setter.
		return m_restfulRegistry;
	}

	
	
	
	/**
	 * Null until setApolloControl is called. ApolloRunState calls exitNoPowerDown on the result,
	 * so it must be set before a serverOff request is handled.
	 */
	public ApolloControl getApolloControl() {
		return m_apolloControl;
	}

	public void setApolloControl(ApolloControl m_apolloControl) {
		// The parameter has the same name as the field, so the this qualifier is needed; without
		// it the assignment would write the parameter to itself and the field would stay null.
		this.m_apolloControl = m_apolloControl;
	}


	private Discovery           m_apolloDiscovery;
    private AuthorizationModel  m_authorizationModel;
    private ChannelDataGuru     m_dataGuru;
    private GlobalConfigService m_configService;
    /**
     * The final fields below are fixed at construction; every other field can be swapped through a
     * setter.
     */
    private final MetadataLocator m_metadataLocator;
    private GlobalPacketSourceControl	m_packetSourceControl;
    private InstrumentId        m_instrumentId;
    /**
     * Besides m_apolloControl, this is the only field that neither constructor assigns, so both
     * start as null.
     */
    private Licence             m_licence;
    private WebUserRealm        m_realm;
    private SecurityService     m_security;
    private StoreRegistry       m_storeRegistry;
    private SharedKeyHolder     m_keyHolder;
    /**
     * Starts as an ApolloSchemaLocator made in the constructor; it is not final because
     * setSchemaLocator can replace it.
     */
    private SchemaLocator       m_schemaLocator;
    private SystemStatus        m_systemStatus;
    private PacketSourceRegistry m_sohSourceRegistry;
    private UserAuthorization   m_userAuthorization;
    /**
     * Starts as a ServiceWatchdogImpl; only a subclass can swap it, through the protected
     * setServiceWatchdog.
     */
    private ServiceWatchdog      m_serviceWatchdog;
    private final RestfulResourceRegistry m_restfulRegistry;
    private ApolloControl 				 m_apolloControl;
    
    /**
     * Final, so every added source collects in one composite for the locator's lifetime, and
     * addDiscovery is the only way to add sources after construction.
     */
    private final DiscoveryComposite m_discovery;


}
