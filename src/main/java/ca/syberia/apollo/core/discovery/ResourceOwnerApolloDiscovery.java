/*
 * Declares the configuration resources for discovery: an enable flag, a multicast IP address and a
 * port number, each with a label, a comment and a default. The ApolloDiscoveryConfiguration
 * getters read their current values back by name from the config service. create is the only way
 * to build an instance, because it must call init with the factory after construction. The getters
 * cast the result with no null check and rely on these resources being registered.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.apollo.discovery.ApolloDiscoveryConfiguration;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.generate.java.PortNumberResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.RestrictedPortNumberValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

/**
 * Provides the resources for Apollo Discovery.
 */
public class ResourceOwnerApolloDiscovery
        extends ResourceOwnerLocal<ResourceOwnerFactory>
        implements ApolloDiscoveryConfiguration {
    /**
     * Upper bound for the port range validator, one below the restricted-port validator's maximum,
     * so that top port is not accepted for discovery.
     */
    private static final NmxNumber MAX_DISCOVERY_PORT =
            NmxNumber.get(RestrictedPortNumberValidator.MAX_PORT_NUMBER.intValue() - 1);

    /**
     * Lower bound, shared with the restricted-port validator.
     */
    private static final NmxNumber MIN_DISCOVERY_PORT =
            RestrictedPortNumberValidator.MIN_PORT_NUMBER;

    public static ResourceOwnerApolloDiscovery create(ResourceOwnerFactory factory) {
        ResourceOwnerApolloDiscovery owner = new ResourceOwnerApolloDiscovery();
        // The constructor is private, so every instance goes through this call to init with the
        // factory.
        owner.init(true, factory);
        return owner;
    }

    private ResourceOwnerApolloDiscovery() {
        super(
                PredefinedTokens.RESOURCE_DISCOVERY,
                PredefinedTokens.NMX_TYPE_DISCOVERY,
                -1,
                new Label("Discovery"));
    }

    /**
     * Registers the flag, then the address, then the port; the factory argument is not used here.
     */
    protected void addResources(ResourceOwnerFactory factory) {
        addEnableDiscovery();
        addIpAddress();
        addPort();
    }

    public int getPortNumber() {
        // Throws ClassCastException if the stored value is not a number, and NullPointerException
        // if no value is found.
        return ((NmxNumber) (getConfigService()
                .getValueByName(PredefinedTokens.RESOURCE_DISCOVERY_PORTNUMBER)))
                .intValue();
    }

    public byte[] getIpAddress() {
        return ((IpAddressField) (getConfigService()
                .getValueByName(PredefinedTokens.RESOURCE_DISCOVERY_IPADDRESS)))
                .getAddress();
    }

    // ===========================================================================================
    // Tree Fields
    // ===========================================================================================

    public boolean isEnableDiscovery() {
        return ((NmxBoolean) getConfigService()
                .getValueByName(PredefinedTokens.RESOURCE_DISCOVERY_ENABLEDISCOVERY)).booleanValue();
    }

    private void addEnableDiscovery() {
        BooleanResource enableDiscovery =
                new BooleanResource(
                        PredefinedTokens.RESOURCE_DISCOVERY_ENABLEDISCOVERY,
                        ConfigSchema.TYPE_ENABLE);
        // Enabled by default, matching the factory view that treats a missing flag as enabled.
        enableDiscovery.setDefaultValue(NmxBoolean.TRUE);
        enableDiscovery.setLabel("Enable discovery");
        enableDiscovery
                .setComment("Enables broadcasting ID information to enable auto-discovery.");
        addConfigurableResource(enableDiscovery);
    }

    private void addIpAddress() {
        IpAddressResource ipAddress =
                new IpAddressResource(
                        PredefinedTokens.RESOURCE_DISCOVERY_IPADDRESS,
                        ConfigSchema.TYPE_IPADDRESS,
                        new MulticastIpAddressValidator());
        ipAddress.setDefaultValue(IpAddressField
                .get(ApolloDiscoveryConfiguration.DEFAULT_MULTICAST_GROUP));
        ipAddress.setLabel("IP address");
        ipAddress.setComment("The IP address on which to broadcast discovery messages.");
        addConfigurableResource(ipAddress);
    }

    private void addPort() {
        PortNumberResource portNumber =
                new PortNumberResource(
                        PredefinedTokens.RESOURCE_DISCOVERY_PORTNUMBER,
                        PredefinedTokens.NMX_TYPE_NETWORK_PORT);
        // The range validator is named by the port resource URI plus the validator suffix, and is
        // bounded by MIN_DISCOVERY_PORT and MAX_DISCOVERY_PORT.
        portNumber.setValidator(new RangeValidator(
                NmxFieldFactory.addSuffixToUri(
                        PredefinedTokens.RESOURCE_DISCOVERY_PORTNUMBER,
                        PredefinedTokens.SUFFIX_VALIDATOR),
                MIN_DISCOVERY_PORT,
                MAX_DISCOVERY_PORT));
        // 6776 matches the port that ConfigurableDiscoveryTransportFactory falls back to when no
        // value is configured.
        portNumber.setDefaultValue(NmxNumber
                .get(6776L));
        portNumber.setLabel(NmxString.getLiteral("Port number"));
        portNumber.setComment("The port number on which to broadcast discovery messages.");
        addConfigurableResource(portNumber);
    }

}
