/*
 * Service locator that hands out a single Discovery through getApolloDiscovery.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.util.ServiceLocator;

public interface ApolloDiscoveryLocator extends ServiceLocator
{

    public abstract Discovery getApolloDiscovery();

}
