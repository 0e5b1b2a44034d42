/*
 * Builds the configuration template shared by TCP receivers: a server IP address, a server port
 * and a socket timeout, each added as a configurable resource with a label, comment, default value
 * and validator. Subclasses supply the resource identifiers, value types and default port through
 * the abstract getters. A subclass can extend addMoreResources to add its own resources after
 * these three.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceTemplateCreator;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.generate.java.PortNumberResource;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.UnrestrictedPortNumberValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;

public abstract class AbstractTcpReceiverTemplateCreator extends AbstractTemplatedServiceTemplateCreator<ResourceOwnerFactory>
{
    private static final String TIMEOUT_LABEL = "TCP socket timeout";
    private static final String TIMEOUT_COMMENT = "Number of seconds without receiving any data before timing out. 0 means wait forever.";

	public static final NmxField TCP_RECEIVER_NAME_LABEL = PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_NAME;
	
	public static final NmxField TCP_RECEIVER_IPADDRESS_LABEL = NmxString.getLiteral("Server IP address");
	
	public static final NmxField TCP_RECEIVER_IPADDRESS_COMMENT= NmxString.getLiteral("The IP address of the server from which data will be received");

	public static final NmxField TCP_RECEIVER_PORT_LABEL = NmxString.getLiteral("Port number");
	
	public static final NmxField TCP_RECEIVER_PORT_COMMENT= NmxString.getLiteral("The port number on the server to which this client will connect");

    /**
     * New receivers default to the loopback address, so they connect to the local host until the
     * address is changed.
     */
    public static final NmxField DEFAULT_TCP_RECEIVER_CONNECTTO_IPADDRESS = IpAddressField.get(new byte[] { 127, 0, 0, 1 });
    
    /**
     * Default socket timeout of 60 seconds.
     */
    private static final NmxField DEFAULT_SOCKET_TIMEOUT_SECONDS = NmxNumber.get(60L);
    

    public AbstractTcpReceiverTemplateCreator(final String description, final NmxField uri, final NmxField type)
    {
    	super(description, uri, type);
    }
    
    protected abstract NmxField getTcpReceiverIpaddressType();
	
	protected abstract NmxField getDefaultTcpReceiverServerPortNumber();
	
	protected abstract NmxField getTcpReceiverPortType();
	
	protected abstract NmxField getResourceTcpReceiverServerIpAddress();
	
	protected abstract NmxField getResourceTcpReceiverServerPort();
		
	protected abstract NmxField getResourceTcpReceiverSocketTimeout();

	protected abstract NmxField getTcpReceiverSocketTimeoutType();

	@Override
	protected void addMoreResources(ResourceOwnerFactory factory)
	{
		// Resources are added in address, port, timeout order.
		addIpAddress();
		addPort();
		addTimeout();
	}

	
	private void addIpAddress()
	{
		IpAddressResource ipAddress = new IpAddressResource(getResourceTcpReceiverServerIpAddress(),
															getTcpReceiverIpaddressType(),
															new DestinationIpAddressValidator());
		// The default address is fixed here, while the default port comes from the subclass.
		ipAddress.setDefaultValue(DEFAULT_TCP_RECEIVER_CONNECTTO_IPADDRESS);
		ipAddress.setLabel(TCP_RECEIVER_IPADDRESS_LABEL);
		ipAddress.setComment(TCP_RECEIVER_IPADDRESS_COMMENT);
		
		addConfigurableResource(ipAddress);
	}

	private void addPort()
	{
		PortNumberResource portNumber = new PortNumberResource(getResourceTcpReceiverServerPort(),
															   getTcpReceiverPortType());
		portNumber.setDefaultValue(getDefaultTcpReceiverServerPortNumber());
		portNumber.setLabel(TCP_RECEIVER_PORT_LABEL);
		portNumber.setComment(TCP_RECEIVER_PORT_COMMENT);
		// The port validator is set afterwards, whereas the address validator is passed to the
		// constructor.
		portNumber.setValidator(UnrestrictedPortNumberValidator.get());
		addConfigurableResource(portNumber);
	}

	private void addTimeout()
	{
		ConfigResource timeout = new ConfigResource(getResourceTcpReceiverSocketTimeout(), getTcpReceiverSocketTimeoutType(), true);
		timeout.setLabel(TIMEOUT_LABEL);
		timeout.setComment(TIMEOUT_COMMENT);
		// The timeout value is counted in seconds, matching the label and comment text.
		timeout.setUnits(PredefinedTokens.NMX_UNIT_SECONDS);

		// The validator's identifier is the timeout resource joined with the validator suffix,
		// tying it to this resource.
		NmxField validatorUri = MultiField.get(getResourceTcpReceiverSocketTimeout(), PredefinedTokens.SUFFIX_VALIDATOR);
		// Accepts 0 to 600; per the comment text 0 means wait forever, and the 60-second default
		// lies inside this range.
		IntegerRangeValidator validator = new IntegerRangeValidator(validatorUri, 0, 600);
		timeout.setValidator(validator);
		timeout.setDefaultValue(DEFAULT_SOCKET_TIMEOUT_SECONDS);
		
		addConfigurableResource(timeout);
	}
	

}
