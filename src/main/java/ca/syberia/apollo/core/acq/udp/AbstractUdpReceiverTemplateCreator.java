/*
 * Declares the IP address and port resources shared by UDP receiver service templates.
 * addMoreResources adds an address resource, checked by IpAddressValidator and defaulting to a
 * fixed multicast address, followed by a port resource whose default comes from the subclass. Both
 * resources get fixed labels and comments. Subclasses supply the resource identifiers, the types
 * and the default port through the abstract getters, which are read each time the resources are
 * added.
 */
package ca.syberia.apollo.core.acq.udp;

import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceTemplateCreator;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.generate.java.PortNumberResource;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

public abstract class AbstractUdpReceiverTemplateCreator extends
AbstractTemplatedServiceTemplateCreator<ResourceOwnerFactory> {

    /**
     * The configuration resource label for the name of the receiver.
     */
    public static final NmxField UDP_RECEIVER_NAME_LABEL = PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_NAME;
    /**
     * The configuration resource label for the IP address.
     */
    public static final NmxField UDP_RECEIVER_IPADDRESS_LABEL = NmxString.getLiteral("UDP receiver address");
    /**
     * The label and comment constants are shared, so every subclass presents the same text for
     * these two settings.
     */
    public static final NmxField UDP_RECEIVER_IPADDRESS_COMMENT =
        NmxString.getLiteral("The UDP receiving IP address (localhost or multicast)");
    /**
     * The configuration resource label for the port number.
     */
    public static final NmxField UDP_RECEIVER_PORT_LABEL = NmxString.getLiteral("Port number");
    public static final NmxField UDP_RECEIVER_PORT_COMMENT =
        NmxString.getLiteral("The UDP port that receives streamed data");
    /**
     * The default UDP receiving IP address (multicast 224.1.1.1).
     */
    public static final NmxField DEFAULT_UDP_RECEIVER_IPADDRESS =
        IpAddressField.get(new byte[] {(byte) 224, 1, 1, 1});

    /**
     * Passes the description, type URI and service type unchanged to the templated-service base.
     */
    public AbstractUdpReceiverTemplateCreator(String description, NmxField typeUri, NmxField serviceType) {
        super(description, typeUri, serviceType);
    }

    protected abstract NmxField getUdpReceiverIpaddressType();

    protected abstract NmxField getDefaultUdpReceiverPortNumber();

    protected abstract NmxField getUdpReceiverPortType();

    protected abstract NmxField getResourceUdpReceiverIpAddress();

    protected abstract NmxField getResourceUdpReceiverPort();

    @Override
    protected void addMoreResources(ResourceOwnerFactory resourceOwnerFactory) {
        addIpAddress();
        addPort();
    }

    private void addIpAddress() {
        IpAddressResource ipAddress = new IpAddressResource(getResourceUdpReceiverIpAddress(),
        getUdpReceiverIpaddressType(), new IpAddressValidator());
        // The address default is a shared constant, unlike the port default, which each subclass
        // picks through getDefaultUdpReceiverPortNumber.
        ipAddress.setDefaultValue(DEFAULT_UDP_RECEIVER_IPADDRESS);
        ipAddress.setLabel(UDP_RECEIVER_IPADDRESS_LABEL);
        ipAddress.setComment(UDP_RECEIVER_IPADDRESS_COMMENT);
        addConfigurableResource(ipAddress);
    }

    private void addPort() {
        // Unlike the address resource, the port resource is built without a separate validator
        // object.
        PortNumberResource portNumber = new PortNumberResource(
                getResourceUdpReceiverPort(), getUdpReceiverPortType());
        portNumber.setDefaultValue(getDefaultUdpReceiverPortNumber());
        portNumber.setLabel(UDP_RECEIVER_PORT_LABEL);
        portNumber.setComment(UDP_RECEIVER_PORT_COMMENT);
        addConfigurableResource(portNumber);
    }

}
