/*
 * A single-method factory that supplies DiscoveryTransport instances.
 */
package ca.syberia.apollo.core.discovery;

public interface DiscoveryTransportFactory
{
	public DiscoveryTransport createTransport();
}
