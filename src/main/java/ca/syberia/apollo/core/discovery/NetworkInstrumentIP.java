package ca.syberia.apollo.core.discovery;

import java.net.InetAddress;

/**
 * Instrument which has an IP address.
 */
public interface NetworkInstrumentIP
{
	/**
	 * The address may be null; NetworkInstrumentImpl.toString() allows for that.
	 */
	public InetAddress getAddress();
}
