/*
 * Configuration owner for the discovery settings: whether discovery is enabled, the multicast IP
 * address and the port. create builds the only instance through the private constructor and calls
 * init. addResources builds each resource with its default and validator and registers it, and the
 * getters read the current values back as strings. The three fields are set only by the add
 * methods, so the getters depend on addResources having run.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxNumber;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.text.ParseException;

public class ResourceOwnerApolloDiscoveryImpl 
extends ResourceOwnerLocal
implements ResourceOwnerApolloDiscovery
{

	public static ResourceOwnerApolloDiscovery create ()
	{
		ResourceOwnerApolloDiscovery owner = new ResourceOwnerApolloDiscoveryImpl (); 
		((ResourceOwnerApolloDiscoveryImpl) owner).init (true);
		return owner;
	}
	
	
	/**
	 * Default multicast group for addIpAddress, checked by MulticastIpAddressValidator.
	 */
	private static final String DEFAULT_IP_ADDRESS = "224.199.71.138";
	private static final int DEFAULT_PORT_NUMBER = 6776;
	
	
	private ResourceOwnerApolloDiscoveryImpl ()
	{
		super  (DISCOVERY_URI, TYPE_DISCOVERY, -1, new Label ("Discovery"));
	}

	
	protected void addResources() 
	{
		addEnableDiscovery ();
		addIpAddress ();
		addPort ();
	}

	
	public int getPortNumber() 
	{
		// The stored value is turned to text and parsed; a non-numeric value would throw
		// NumberFormatException.
		return Integer.parseInt (m_portNumber.getValue ().getString ());
	}

	
	public String getIpAddress() 
	{
		return m_ipAddress.getValue ().getString ();
	}


	public boolean isEnableDiscovery() 
	{
		// A Boolean built from a string is true only for "true" in any letter case; any other text
		// reads as false.
		return new Boolean(m_enableDiscovery.getValue().getString()).booleanValue();
	}
	
	
	private void addEnableDiscovery ()
	{
		m_enableDiscovery = new BooleanResource (ENABLE_URI, ConfigSchema.TYPE_ENABLE);
		m_enableDiscovery.setTrue();
		m_enableDiscovery.setLabel("Enable Discovery");
		m_enableDiscovery.setComment("Enables broadcasting ID information to enable auto-discovery.");
		addConfigurableResource (m_enableDiscovery);
	}
	
	
	private void addIpAddress ()
	{
		try
		{
			m_ipAddress = new IpAddressResource (IPADDRESS_URI, ConfigSchema.TYPE_IPADDRESS, new MulticastIpAddressValidator ());
			m_ipAddress.setValueIfValid (new IpAddressField (DEFAULT_IP_ADDRESS));
			m_ipAddress.setLabel("IP Address");
			m_ipAddress.setComment("The IP address on which to broadcast discovery messages.");
			addConfigurableResource (m_ipAddress);
		}
		catch (ValidationException e)
		{
			// If the default fails, only this log line is written and addConfigurableResource is
			// skipped, so no address resource is registered.
			Log.error (this, 193, "Default value for IP address is not valid: " + DEFAULT_IP_ADDRESS);
		}
		catch (ParseException e)
		{
			Log.error (this, 194, "Default value for IP address is not a valid IP address: " + DEFAULT_IP_ADDRESS);
		}
	}
	
	
	private void addPort ()
	{
		try
		{
			m_portNumber = new ConfigResource (PORT_URI, ConfigSchema.TYPE_NETWORK_PORT, true);
			// The default of 6776 lies inside this 1025..65534 range.
			m_portNumber.setValidator (new RangeValidator (m_portNumber.getUri (), 1025, 65534));
			// 6776 is stored as a long number token and checked against the range set just above.
			m_portNumber.setValueIfValid (NmxNumber.get ((long) DEFAULT_PORT_NUMBER));
			m_portNumber.setLabel("Port #");
			m_portNumber.setComment("The port number on which to broadcast discovery messages.");
			addConfigurableResource (m_portNumber);
		}
		catch (ValidationException e)
		{
			Log.error (this, 194, "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
		}
	}

	
	/**
	 * Assigned only in the add methods above.
	 */
	private BooleanResource m_enableDiscovery;
	private IpAddressResource m_ipAddress;
	private ConfigResource m_portNumber;
}
