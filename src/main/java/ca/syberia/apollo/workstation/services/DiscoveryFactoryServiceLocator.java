/*
 * Interface the global locator must implement for DiscoveryFactoryServiceFinder's cast.
 */
package ca.syberia.apollo.workstation.services;

public interface DiscoveryFactoryServiceLocator {

  public DiscoveryFactoryService getDiscoveryFactoryService();
}
