package ca.syberia.apollo.core.discovery;

import ca.syberia.util.ServiceLocator;

/**
 * ApolloDiscoveryLocator provides an interface for finding Discovery services.
 *
 * @see ServiceLocator
 */
public interface ApolloDiscoveryLocator extends ServiceLocator
{
	/**
	 * Returns the Discovery service this locator provides.
	 */
	public abstract Discovery getApolloDiscovery();
}
