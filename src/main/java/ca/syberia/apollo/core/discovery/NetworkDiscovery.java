package ca.syberia.apollo.core.discovery;

import ca.syberia.field.InstrumentId;

import java.net.InetAddress;

public interface NetworkDiscovery
	extends Discovery
{
	/**
	 * Targeted query through one transport. The single-argument overload takes no destination or
	 * id.
	 */
	public void sendQuery(DiscoveryTransport transport, InetAddress destination,
		InstrumentId id);

	public void sendQuery(DiscoveryTransport transport);

	/**
	 * Period setters. The frequency setters below take counts per minute instead.
	 */
	public void setQueryPeriod(int period);

	public void setAnnouncementPeriod(int period);

	/**
	 * Sets how many times the discovery is done in a minute
	 * @param frequency Frequency
	 */
	public void setQueryFrequency(int frequency);

	/**
	 * Sets how many times the announcement is done in a minute
	 * @param frequency Frequency
	 */
	public void setAnnouncementFrequency(int frequency);
}
