/*
 * Reads a network receiver's address, port and name from its configured resource values and
 * exposes them as Java networking types. getIpAddresses parses the stored numeric address on each
 * call and keeps the result in a cache, and getTheIpAddress, equals, hashCode and toString all go
 * through it. Subclasses supply the receiver type and may override the value types used to look up
 * the address, port and name.
 */
package ca.syberia.apollo.core.acq.receiver.resourcehelper;

import ca.syberia.apollo.core.util.templatedservices.AbstractTemplatedServiceResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.IP4;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public abstract class AbstractNetworkReceiverResourceHelper extends AbstractTemplatedServiceResourceHelper implements
		NetworkReceiverResourceHelper
{
	/**
	 * Returned by getPort when the port resource yields no number.
	 */
	static private final int NO_PORT = 0;

	/**
	 * Starts as an empty array and is only ever replaced by new arrays, so callers get a
	 * zero-length array rather than null before any address has been parsed.
	 */
	private InetAddress[] m_cachedIpAddresses = new InetAddress[0];

	
	public AbstractNetworkReceiverResourceHelper(final InstrumentId id, final NmxField entry)
	{
		super(id, entry);
	}
	
	protected NmxField getIpAddressType()
	{
		return PredefinedTokens.NMX_TYPE_IPADDRESS;
	}
	
	protected NmxField getPortType()
	{
		return PredefinedTokens.NMX_TYPE_NETWORK_PORT;
	}
	
	@Override
	protected NmxField getNameType()
	{
		return PredefinedTokens.NMX_TYPE_LABEL;
	}
	
	public abstract NmxField getType();
		
	@Override
    public InetAddress[] getIpAddresses()
	{
		NmxField ipAddress = getIpAddress();

		// When no address value is configured the cache is left as it was, so an address parsed
		// earlier is still returned.
		if (ipAddress != null)
		{
			try
			{
				m_cachedIpAddresses = new InetAddress[]
				{ IP4.getInetAddressFromNumeric(ipAddress.getString()) };
			}
			catch (UnknownHostException e)
			{
				// A failed parse is logged and the cache is emptied, so an address that no longer
				// parses is not returned.
				Log.error(this, 333, "The address " + ipAddress.getString() + " is an unknown host.", e);
				
				m_cachedIpAddresses = new InetAddress[0];
			}
		}

		return m_cachedIpAddresses;
	}

	@Override
	public InetAddress getTheIpAddress()
	{
		InetAddress[] addresses = getIpAddresses();
		// Only the first parsed address is used, and an empty array gives null.
		return addresses.length > 0 ? addresses[0] : null;
	}


	@Override
	public int getPort()
	{
		NmxNumber number = getNumber(getResourceValueWithType(getPortType()));
		if(number != null)
		{
			return number.intValue();
		}

		return NO_PORT;
	}


	private NmxField getIpAddress()
	{
		return getResourceValueWithType(getIpAddressType());
	}

	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof AbstractNetworkReceiverResourceHelper)
		{
			AbstractNetworkReceiverResourceHelper that = (AbstractNetworkReceiverResourceHelper)obj;
			
			// Helpers are equal when their parsed addresses, port and name match, even if they
			// were built from different entries.
			return (Arrays.equals(this.getIpAddresses(), that.getIpAddresses())) &&
               (this.getPort() == that.getPort()) &&
               (this.getName().equals(that.getName()));
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Combines the same three values that equals compares, so equal helpers get equal hash
		// codes.
		return Arrays.hashCode(getIpAddresses()) ^ getPort() ^ getName().hashCode();
	}
	
	@Override
	public String toString()
	{
		return Log.getSimpleName(getClass()) + " name " + getName() +
			   ", address " + getTheIpAddress() + ", port " + getPort();
	}
}
