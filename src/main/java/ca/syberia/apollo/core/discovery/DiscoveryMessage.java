/*
 * Holds the common fields of a discovery message (a type code, an instrument id and an optional IP
 * address) and leaves encoding the bytes to subclasses through getData(). The type code picks a
 * label from TYPE_LABELS, and toString() builds its text from the label, id and address once, then
 * caches it.
 */
package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.IpAddressField;
import ca.syberia.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * DiscoveryMessage is an instrument query or announcement within the
 * NetworkDiscovery service.
 *
 * DiscoveryMessages are used to transmit instrument information
 * over a network and across the farm.
 */
public abstract class DiscoveryMessage
{
	public static final int MESSAGE_QUERY = 1;
	public static final int MESSAGE_ANNOUNCEMENT = 2;
	public static final int MESSAGE_REPLY = 3;

	private final static String[] TYPE_LABELS =
	{
		"Query",
		"Announcement",
		"Reply",
	};


	private final int m_type;
	private final InstrumentId m_id;
	private final IpAddressField m_ipAddress;
	/**
	 * Built on the first call to toString() and returned unchanged afterwards.
	 */
	private String m_string;

	public DiscoveryMessage(int type, InstrumentId id, IpAddressField ipAddress)
	{
		m_type = type;
		m_id = id;
		m_ipAddress = ipAddress;
	}

	public abstract byte[] getData();

	public InetAddress getInetAddress()
	{
		byte[] ipAddress = getIpAddress();
		if (ipAddress == null)
			return null;

		try
		{
			return InetAddress.getByAddress(ipAddress);
		}
		catch(UnknownHostException unknownException)
		{
			Log.warning(this, 5, "Address: " + ipAddress + " could not be resolved");
		}
		return null;
	}

	public InstrumentId getInstrumentId()
	{
		return m_id;
	}

	public int getType()
	{
		return m_type;
	}

	public String getTypeLabel()
	{
		// Type codes start at 1, so code 2 (MESSAGE_ANNOUNCEMENT) maps to index 1, "Announcement";
		// a code outside 1 to 3 throws ArrayIndexOutOfBoundsException.
		return TYPE_LABELS[getType()-1];
	}

	public byte[] getIpAddress()
	{
		if (m_ipAddress == null)
			return null;
		return m_ipAddress.getAddress();
	}

	public String toString()
	{
		if (m_string == null)
		{
			StringBuffer buffer = new StringBuffer(getTypeLabel());
			buffer.append(' ');
			buffer.append(getInstrumentId());
			if (getIpAddress() != null)
			{
				buffer.append(' ');
				buffer.append(new IpAddressField(getIpAddress()));
			}
			m_string = buffer.toString();
		}
		return m_string;
	}
}
