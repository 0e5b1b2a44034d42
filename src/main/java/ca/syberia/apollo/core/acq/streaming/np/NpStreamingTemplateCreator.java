/*
 * Builds the configuration template for network packet streaming. The template holds a name, a
 * stream enable switch, a destination IP address and port, an SOH switch, and nested throttle and
 * NT groups. The static create methods construct an instance and call init(true) before returning
 * it. addResources adds each piece in a fixed order and keeps a reference to it in a field.
 * Defaults go through validating setters, so a rejected default is logged and that resource is
 * left unregistered instead of aborting construction.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.apollo.core.configuration.registry.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.TemplateCreator;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

public class NpStreamingTemplateCreator extends TemplateCreator {

	public static final NmxField NAME_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_NAME;
    public static final NmxField ENABLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE;
    public static final NmxField ENABLE_SOH_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_SOH_ENABLE;
    public static final NmxField IPADDRESS_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_IPADDRESS;
    public static final NmxField PORT_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_PORTNUMBER;
    public static final NmxField STREAMING_DATA_THROTTLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE;
    public static final NmxField STREAMING_DATA_THROTTLEBITRATE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_MAXBITRATE;
    public static final NmxField STREAMING_DATA_THROTTLEENABLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_ENABLE;
    public static final NmxField NT_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_NT;

    // labels
	private static final NmxField DATA_STREAMING_LABEL = NmxFieldFactory.load( "Data Streaming" );
	/**
	 * Default value put into the name resource when it is built.
	 */
	private final static NmxField DEFAULT_NAME = NmxFieldFactory.load( "UDP Data Streaming" );

    private ConfigResource m_name;
    private BooleanResource m_streamEnable, m_streamSoh;
    private static final String DEFAULT_IP_ADDRESS = "127.0.0.1";
    private IpAddressResource m_ipAddress;
    private static final String DEFAULT_PORT_NUMBER = "32004";
    private ConfigResource m_portNumber;
    private ThrottleResourceOwner m_throttleTemplateCreator;
    private ResourceOwnerNt m_ntResourceOwner;

    /**
     * Uses the "/streamingData" URI, and the instance is initialized with init(true) before the
     * caller gets it.
     */
    public static NpStreamingTemplateCreator create() {
        NpStreamingTemplateCreator owner = new NpStreamingTemplateCreator();
        owner.init( true );
        return owner;
    }
    
    /**
     * Same as create() but with a caller-chosen URI for the template.
     */
    public static NpStreamingTemplateCreator create( NmxField uri ) {
        NpStreamingTemplateCreator owner = new NpStreamingTemplateCreator( uri );
        owner.init(true);
        return owner;
    }

    /**
     * Private so that instances come only through the create methods, and each of those calls
     * init.
     */
    private NpStreamingTemplateCreator( NmxField uri )  {
        super( uri,
               PredefinedTokens.NMX_TYPE_STREAMING,
               -1,
               new Label( DATA_STREAMING_LABEL ) );
    }
    
	private NpStreamingTemplateCreator() {
		super( NmxFieldFactory.load( "/streamingData" ),
                PredefinedTokens.NMX_TYPE_STREAMING,
			   -1,
			   new Label( DATA_STREAMING_LABEL ) );
	}


	  /**
	   * The order of these calls is the order in which resources and groups are registered: name,
	   * enable, address, port, SOH, then the throttle and NT groups.
	   */
	  protected void addResources()  {
      addStreamingLabel();
	  addStreamingEnable();
      addIpAddress();
      addPort();
      addStreamingSoh();
      addThrottle();
      addResourceOwnerNT();
	  }
	  
	  /**
	   * Returns null until addResourceOwnerNT has run.
	   */
	  public ResourceOwnerNt getNTResourceGroup() {
	      return m_ntResourceOwner;
	  }
	  
    private void addResourceOwnerNT()  {
      // The NT group comes from the factory registered for this instrument rather than being
      // constructed here.
      m_ntResourceOwner = getFactory().createNT( NT_URI );
      addResourceGroup( m_ntResourceOwner );
    }
    
    /**
     * Looks up the factory for the current instrument id and casts it, so a factory of any other
     * type throws ClassCastException here.
     */
    private ResourceOwnerFactoryApollo getFactory() {
        return (ResourceOwnerFactoryApollo) ConfigServiceFinder.get()
                                                               .getResourceOwnerFactory( MyInstrumentId.get() );
    }
	  
    private void addStreamingLabel()  {
      try {
          m_name = new ConfigResource( NAME_URI, PredefinedTokens.NMX_TYPE_LABEL, true );
          // A rejected default throws ValidationException, which skips addConfigurableResource
          // below. The field is then assigned but the name is never registered.
          m_name.setValueIfValid( DEFAULT_NAME );
          m_name.setLabel( "Name" );
          m_name.setComment( "Unique name to remember this streamer" );         
          addConfigurableResource( m_name );
      } catch( ValidationException e ) {
          Log.error( this, 194, "Default value for name is not valid: " + DEFAULT_NAME );
      }
    }	
	  
	  private void addStreamingEnable() {
      // Starts disabled, so streaming has to be switched on explicitly.
      m_streamEnable = new BooleanResource( ENABLE_URI, ConfigSchema.TYPE_ENABLE );
      m_streamEnable.setFalse();
      m_streamEnable.setLabel( "Stream NP Packets" );
      m_streamEnable.setComment( "Stream the data as NP Packets to the given ip address and port number. Disabled if running mode is Buffered." );
      addConfigurableResource( m_streamEnable );
	  }

    private void addStreamingSoh() {
      // Also starts disabled.
      m_streamSoh = new BooleanResource( ENABLE_SOH_URI, PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH );
      m_streamSoh.setFalse();
      m_streamSoh.setLabel( "Stream SOH" );
      m_streamSoh.setComment( "Stream SOH data, including voltages, temperature, and timing information" );
      addConfigurableResource( m_streamSoh );
    }
	  
    private void addIpAddress() {
        try {
          // The destination validator checks every value set on this resource, including the
          // default below.
          m_ipAddress = new IpAddressResource( IPADDRESS_URI,
                                               ConfigSchema.TYPE_IPADDRESS,
                                               new DestinationIpAddressValidator() );
          m_ipAddress.setValueIfValid( NmxFieldFactory.load( DEFAULT_IP_ADDRESS ) );
          m_ipAddress.setLabel( "IP Address" );
          m_ipAddress.setComment( "The IP address to which the packets are to be sent." );

          addConfigurableResource( m_ipAddress );
        } catch(ValidationException e) {
          Log.error( this, 193, "Default value for IP address is not valid: "+DEFAULT_IP_ADDRESS );
        }
	  }
	
    private void addPort()  {
        try {
          m_portNumber = new ConfigResource( PORT_URI, ConfigSchema.TYPE_NETWORK_PORT, true );
          // A rejected 32004 default lands in the catch, so the port resource is not registered.
          m_portNumber.setValueIfValid( NmxFieldFactory.load( DEFAULT_PORT_NUMBER ) );
          m_portNumber.setLabel( "Port #" );
          m_portNumber.setComment( "The port number to send the packets to." );

          addConfigurableResource( m_portNumber );
        } catch( ValidationException e ) {
          Log.error( this, 194, "Default value for port number is not valid: "+DEFAULT_PORT_NUMBER );
        }
    }	  
  
    private void addThrottle() {
      // Throttle settings form their own group, with separate tokens for the enable flag and the
      // maximum bit rate.
      m_throttleTemplateCreator = new ThrottleResourceOwner( STREAMING_DATA_THROTTLE_URI,
                                                             STREAMING_DATA_THROTTLEENABLE_URI,
                                                             STREAMING_DATA_THROTTLEBITRATE_URI );
      
      // The group is initialized before it is attached to this template.
      m_throttleTemplateCreator.init();
      addResourceGroup( m_throttleTemplateCreator );
    }
  }
