/*
 * Builds the configuration template for a streaming-data destination, under either a given URI or
 * the default "/streamingData". Each create method constructs an instance and calls init(true)
 * before returning it. addResources registers, in a fixed order, a name label, a stream enable
 * flag, a destination IP address, a port number and an SOH enable flag. It then adds two nested
 * groups: a throttle group and a group obtained from the current instrument's resource owner
 * factory. Default values go through setValueIfValid, and a rejected default is logged instead of
 * thrown.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.apollo.core.configuration.registry.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.TemplateCreator;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

public class NpStreamingTemplateCreator extends TemplateCreator
{
    public static final NmxField NAME_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_NAME;
    public static final NmxField ENABLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_ENABLE;
    public static final NmxField ENABLE_SOH_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_SOH_ENABLE;
    public static final NmxField IPADDRESS_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_IPADDRESS;
    public static final NmxField PORT_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_PORTNUMBER;

    public static final NmxField STREAMING_DATA_THROTTLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE; 
    public static final NmxField STREAMING_DATA_THROTTLEBITRATE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_MAXBITRATE;
    public static final NmxField STREAMING_DATA_THROTTLEENABLE_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_THROTTLE_ENABLE;

    public static final NmxField NT_URI = PredefinedTokens.RESOURCE_STREAMINGDATA_NT;
    
    /**
     * Text of the Label given to the superclass by both constructors.
     */
    private static final NmxField DATA_STREAMING_LABEL = NmxFieldFactory.load("Data Streaming");
    
    
    /**
     * Default value for the name resource; also quoted in the log message if that default is
     * rejected.
     */
    private static final NmxField DEFAULT_NAME = NmxFieldFactory.load("UDP Data Streaming");
    private ConfigResource m_name;

    private BooleanResource m_streamEnable;
    private BooleanResource m_streamSoh;
    private static final String DEFAULT_IP_ADDRESS = "127.0.0.1";
    private IpAddressResource m_ipAddress;
    private static final String DEFAULT_PORT_NUMBER = "32004";
    private ConfigResource m_portNumber;

    private ThrottleResourceOwner m_throttleTemplateCreator;

    private ResourceOwnerNt m_ntResourceOwner;

    /**
     * Uses the private no-argument constructor, so the template sits under the default
     * "/streamingData" URI; init(true) runs before the caller ever sees the instance.
     */
    public static NpStreamingTemplateCreator create()
    {
        NpStreamingTemplateCreator owner = new NpStreamingTemplateCreator();
        owner.init(true);
        return owner;
    
    }
 
    /**
     * Same as create() but places the template under the caller's URI.
     */
    public static NpStreamingTemplateCreator create(NmxField uri)
    {
        NpStreamingTemplateCreator owner = new NpStreamingTemplateCreator(uri);
        owner.init(true);
        return owner;
    
    }
 
    private NpStreamingTemplateCreator(NmxField uri)
    {
        super(uri, NpStreamingResourceHelper.TYPE_STREAMING, -1, new Label(DATA_STREAMING_LABEL));
    }

    
    private NpStreamingTemplateCreator()
    {
        super(NmxFieldFactory.load("/streamingData"), 
            NpStreamingResourceHelper.TYPE_STREAMING, 
            -1,
            new Label(DATA_STREAMING_LABEL));
    }

    
    /**
     * The order of these calls is the order in which resources and groups are handed to the
     * superclass. The NT group is added last, and its reference is kept for getNTResourceGroup.
     */
    protected void addResources()
    {
        addStreamingLabel();
        addStreamingEnable();
        addIpAddress();
        addPort();
        addStreamingSoh();
        addThrottle();
        addResourceOwnerNT();
    }
    
    
    /**
     * Stays null until addResourceOwnerNT has run.
     */
    public ResourceOwnerNt getNTResourceGroup()
    {
        return m_ntResourceOwner;
    }
    
    private void addResourceOwnerNT()
    {
        // The NT group comes from the instrument's factory rather than being built here, so its
        // contents depend on that factory.
        m_ntResourceOwner = getFactory().createNT(NT_URI);
        addResourceGroup(m_ntResourceOwner);
    }
    
    
    /**
     * The cast requires the factory registered for MyInstrumentId.get() to be a
     * ResourceOwnerFactoryApollo; any other type throws ClassCastException.
     */
    private ResourceOwnerFactoryApollo getFactory()
    {
        return (ResourceOwnerFactoryApollo) 
            	ConfigServiceFinder.get().
            	getResourceOwnerFactory(MyInstrumentId.get());
    }
    
    private void addStreamingLabel()
    {
        try
        {
            // m_name is assigned before the default is validated. If setValueIfValid throws, the
            // field still holds the resource, but it is never registered.
            m_name = new ConfigResource(NAME_URI, PredefinedTokens.NMX_TYPE_LABEL, true);
            m_name.setValueIfValid(DEFAULT_NAME);
            m_name.setLabel("Name");
            m_name.setComment("Unique name to remember this streamer");
            addConfigurableResource(m_name);
        }
        catch (ValidationException e)
        {
            // When the default is rejected, the name resource is left out of the template and only
            // this error is logged.
            Log.error(this, 194, new StringBuffer()
                .append("Default value for name is not valid: ")
                .append(DEFAULT_NAME)
                .toString());
        }

    }

    private void addStreamingEnable()
    {
        // Streaming starts disabled. The comment text notes that it does not apply in Buffered
        // running mode.
        m_streamEnable = new BooleanResource(ENABLE_URI, ConfigSchema.TYPE_ENABLE);
        m_streamEnable.setFalse();
        m_streamEnable.setLabel("Stream NP Packets");
        m_streamEnable.setComment("Stream the data as NP Packets to the given ip address and port number. Disabled if running mode is Buffered.");
        addConfigurableResource(m_streamEnable);
    }

    private void addStreamingSoh()
    {
        // Separate flag for SOH data, also off by default, and registered after the address and
        // port.
        m_streamSoh = new BooleanResource(ENABLE_SOH_URI, PredefinedTokens.NMX_TYPE_STREAMINGDATA_ENABLE_SOH);
        m_streamSoh.setFalse();
        m_streamSoh.setLabel("Stream SOH");
        m_streamSoh.setComment("Stream SOH data, including voltages, temperature, and timing information");
        addConfigurableResource(m_streamSoh);
    }

    
    
    private void addIpAddress()
    {
        try 
        {
            m_ipAddress = new IpAddressResource(IPADDRESS_URI, ConfigSchema.TYPE_IPADDRESS, 
            				new DestinationIpAddressValidator());
            m_ipAddress.setValueIfValid(NmxFieldFactory.load(DEFAULT_IP_ADDRESS));
            m_ipAddress.setLabel("IP Address");
            m_ipAddress.setComment("The IP address to which the packets are to be sent.");
            addConfigurableResource(m_ipAddress);
        } 
        catch (ValidationException e) 
        {
            // When the default is rejected, the address resource is not added to the template.
            Log.error(this, 193, "Default value for IP address is not valid: " + DEFAULT_IP_ADDRESS);
        }
    }
    
    private void addPort()
    {
        try
        {
            // The port is a plain ConfigResource typed as a network port; its default "32004" is
            // validated the same way as the other defaults.
            m_portNumber = new ConfigResource(PORT_URI, ConfigSchema.TYPE_NETWORK_PORT, true);
            m_portNumber.setValueIfValid(NmxFieldFactory.load(DEFAULT_PORT_NUMBER));
            m_portNumber.setLabel("Port #");
            m_portNumber.setComment("The port number to send the packets to.");
            addConfigurableResource(m_portNumber);
        }
        catch (ValidationException e)
        {
            Log.error(this, 194, "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
        }
    }

    
    private void addThrottle()
    {
        // The throttle group gets its own URIs for the group, its enable flag and its maximum bit
        // rate. init() must run before the group is added to this template.
        m_throttleTemplateCreator = new ThrottleResourceOwner(STREAMING_DATA_THROTTLE_URI, 
        	STREAMING_DATA_THROTTLEENABLE_URI, 
        	STREAMING_DATA_THROTTLEBITRATE_URI);
        m_throttleTemplateCreator.init();
        addResourceGroup(m_throttleTemplateCreator);
    }

}
