/*
 * Defines the configurable resources of an NP UDP streamer. The base class's address and port
 * entries take the defaults and validators returned here. addMoreResources appends a multicast TTL
 * entry and an NT resource group. The TTL entry is typed NMX_TYPE_NETWORK_TTL, the type
 * NpUdpStreamingResourceHelperImpl looks up when it builds a UdpDestination. create builds an
 * instance and then calls init, which must follow construction.
 */
package ca.syberia.apollo.core.acq.streaming.udp.np;

import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingTemplateCreator;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.RestrictedPortNumberValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Template creator for the NP UDP Streamer
 * 
 */
public class NpUdpStreamingTemplateCreator extends AbstractNpStreamingTemplateCreator
{
    private static final String DESCRIPTION = "NP UDP Streamer";

    public static final IpAddressField DEFAULT_IP_ADDRESS = IpAddressField.get(new byte[]
        { (byte) 224, 1, 1, 1 });
    public static final NmxField DEFAULT_PORT_NUMBER = NmxNumber.get(32004L);
    /**
     * Private and exposed only through createMulticastTtlResource; a TTL of 1 keeps multicast
     * packets on the local network segment.
     */
    private static final NmxField DEFAULT_MULTICAST_TTL = NmxNumber.get(1L);

    /**
     * Uses the streaming-data token as the URI; the library's template owner calls the other
     * overload with its table-entry token.
     */
    public static NpUdpStreamingTemplateCreator create(
            final ResourceOwnerFactoryApollo factory)
    {
        return create(PredefinedTokens.RESOURCE_STREAMINGDATA, factory);
    }

    public static NpUdpStreamingTemplateCreator create(final NmxField uri,
            final ResourceOwnerFactoryApollo factory)
    {
        final NpUdpStreamingTemplateCreator owner = new NpUdpStreamingTemplateCreator(uri);
        owner.init(true, factory);

        return owner;
    }

    /**
     * Fixes the type to streaming; subclasses pick another type through the protected constructor.
     */
    private NpUdpStreamingTemplateCreator(final NmxField uri)
    {
        this(uri, PredefinedTokens.NMX_TYPE_STREAMING);
    }

    protected NpUdpStreamingTemplateCreator(final NmxField uri, final NmxField type)
    {
        super(DESCRIPTION, uri, type);
    }

    /**
     * Returns the URI unchanged, so resources are named by exactly the URI passed to create.
     */
    @Override
    protected NmxField getResourceUri(final NmxField uri)
    {
        return uri;
    }

    protected NmxField getDefaultIpAddress()
    {
        return DEFAULT_IP_ADDRESS;
    }

    /**
     * Replaces the base choice with a validator for destination addresses.
     */
    @Override
    protected IpAddressValidator getIpAddressValidator()
    {
        return new DestinationIpAddressValidator();
    }

    protected NmxField getDefaultPort()
    {
        return DEFAULT_PORT_NUMBER;
    }

    /**
     * Port values are checked by the shared restricted-port validator rather than a plain integer
     * range.
     */
    protected IntegerRangeValidator getPortValidator()
    {
        return RestrictedPortNumberValidator.get();
    }

    @Override
    protected void addMoreResources(final ResourceOwnerFactoryApollo factory)
    {
        // Base resources are added first, then the TTL entry, then the NT group, and the owner
        // receives them in that order.
        super.addMoreResources(factory);

        // multicast ttl
        addMulticastTtl();

        // retransmission settings
        addResourceGroup(factory.createNT(PredefinedTokens.RESOURCE_STREAMINGDATA_NT));
    }

    /**
     * Adds multicast ttl to the current resource owner.
     */
    public void addMulticastTtl()
    {
        addConfigurableResource(createMulticastTtlResource(PredefinedTokens.RESOURCE_STREAMINGDATA_MULTICAST_TTL));
    }

    /**
     * Creates multicast ttl {@link ConfigResource}.
     * 
     * @param channelName resource name
     * @return created {@link ConfigResource}
     */
    public static ConfigResource createMulticastTtlResource(final NmxField channelName)
    {

        // Typed NMX_TYPE_NETWORK_TTL with a default of 1, so the helper's type lookup finds this
        // value.
        final ConfigResource multicastTtl = new ConfigResource(channelName,
                PredefinedTokens.NMX_TYPE_NETWORK_TTL,
                DEFAULT_MULTICAST_TTL, true, new Label(NmxString.getLiteral(
                        "Multicast TTL")));
        // The validator is named by the channel name plus a validator suffix and accepts 0 through
        // 255, the range of an IPv4 TTL byte; a value of 256, for example, is rejected.
        multicastTtl.setValidator(new RangeValidator(MultiField.get(new NmxField[]
            { channelName, PredefinedTokens.SUFFIX_VALIDATOR }), 0, 255));
        multicastTtl.setComment(NmxString
                .getLiteral("The time-to-live (TTL) for multicast destinations.  This "
                        + "is the number of routers a packet will go across, if "
                        + "supported by all the routers."));

        return multicastTtl;
    }

}
