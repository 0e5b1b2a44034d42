/*
 * Holds the discovery configuration as three registered resources: an enable flag, a multicast IP
 * address and a port. The private constructor forces callers through create(), which calls
 * init(true) before handing the owner out. addResources is the override hook: it builds each
 * resource with a default, a label and a comment, then registers it. The getters read each
 * resource's current value back as a string and convert it.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxNumber;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

import java.text.ParseException;

/**
 * @see ResourceOwnerApolloDiscovery
 */
public class ResourceOwnerApolloDiscoveryImpl extends ResourceOwnerLocal
	implements ResourceOwnerApolloDiscovery
{
	/**
	 * This default must pass MulticastIpAddressValidator when addIpAddress sets it; otherwise the
	 * error is logged and the address resource is not registered.
	 */
	private final static String DEFAULT_IP_ADDRESS = "224.199.71.138";
	/**
	 * This value lies inside the 1025 to 65534 range that addPort's validator enforces.
	 */
	private final static int DEFAULT_PORT_NUMBER = 6776;

	private BooleanResource m_enableDiscovery;
	private IpAddressResource m_ipAddress;
	private ConfigResource m_portNumber;

	/**
	 * Creates and initializes the owner.
	 * @return The instance of the owner for the discovery config
	 */
	public static ResourceOwnerApolloDiscovery create()
	{
		ResourceOwnerApolloDiscoveryImpl owner =
			new ResourceOwnerApolloDiscoveryImpl();
		owner.init(true);
		return owner;
	}

	private ResourceOwnerApolloDiscoveryImpl()
	{
		super(ResourceOwnerApolloDiscovery.DISCOVERY_URI,
			ResourceOwnerApolloDiscovery.TYPE_DISCOVERY, -1, new Label(
				"Discovery"));
	}

	/*
	 * @see ca.syberia.cfg.ResourceOwner#addResources()
	 */
	protected void addResources()
	{
		// Each add method assigns its field here, and the getters dereference those fields, so
		// they rely on this having run.
		this.addEnableDiscovery();
		this.addIpAddress();
		this.addPort();
	}

	public int getPortNumber()
	{
		// Parses the stored string. The value was set through the RangeValidator with bounds 1025
		// and 65534.
		return Integer.parseInt(m_portNumber.getValue().getString());
	}

	public String getIpAddress()
	{
		return m_ipAddress.getValue().getString();
	}

	public boolean isEnableDiscovery()
	{
		// Boolean.valueOf yields true only for the text "true" in any letter case, so any other
		// stored string reads as disabled.
		return Boolean.valueOf(m_enableDiscovery.getValue().getString()).booleanValue();
	}

	/**
	 * Adds resources to decide whether to enable or disable the networking
	 * discovery.
	 */
	private void addEnableDiscovery()
	{
		m_enableDiscovery =
			new BooleanResource(ResourceOwnerApolloDiscovery.ENABLE_URI,
				ConfigSchema.TYPE_ENABLE);

		m_enableDiscovery.setTrue();
		m_enableDiscovery.setLabel("Enable Discovery");
		m_enableDiscovery.setComment("Enables broadcasting ID information "
			+ "to enable auto-discovery.");

		this.addConfigurableResource(m_enableDiscovery);
	}

	private void addIpAddress()
	{
		try
		{
			m_ipAddress =
				new IpAddressResource(ResourceOwnerApolloDiscovery.IPADDRESS_URI,
					ConfigSchema.TYPE_IPADDRESS,
					new MulticastIpAddressValidator());

			// Default value
			m_ipAddress.setValueIfValid(new IpAddressField(
				DEFAULT_IP_ADDRESS));

			m_ipAddress.setLabel("IP Address");
			m_ipAddress
				.setComment("The IP address on which to broadcast discovery messages.");

			// The resource is registered only after its default succeeds. An exception above skips
			// this line, even though m_ipAddress already holds the unregistered resource.
			this.addConfigurableResource(m_ipAddress);
		}
		catch (ValidationException e)
		{
			Log.error(this, 193, "Default value for IP address is not valid: "
				+ DEFAULT_IP_ADDRESS);
		}
		catch (ParseException e)
		{
			Log.error(this, 194,
				"Default value for IP address is not a valid IP address: "
					+ DEFAULT_IP_ADDRESS);
		}
	}

	private void addPort()
	{
		try
		{
			// The validator is attached before the default is set, so the 6776 default is itself
			// checked against 1025 to 65534.
			m_portNumber =
				new ConfigResource(ResourceOwnerApolloDiscovery.PORT_URI,
					ConfigSchema.TYPE_NETWORK_PORT, true);

			// Range
			m_portNumber.setValidator(new RangeValidator(m_portNumber.getUri(),
				1025, 65534));

			// Default
			m_portNumber.setValueIfValid(new NmxNumber(DEFAULT_PORT_NUMBER));

			m_portNumber.setLabel("Port #");
			m_portNumber
				.setComment("The port number on which to broadcast discovery messages.");

			this.addConfigurableResource(m_portNumber);
		}
		catch (ValidationException e)
		{
			Log.error(this, 194, "Default value for port number is not valid: "
				+ DEFAULT_PORT_NUMBER);
		}
	}
}
