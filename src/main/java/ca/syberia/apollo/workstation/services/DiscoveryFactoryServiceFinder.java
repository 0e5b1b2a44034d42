/*
 * Static lookup that casts the global service locator to DiscoveryFactoryServiceLocator and
 * returns its discovery factory.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.util.GlobalServiceLocator;

public class DiscoveryFactoryServiceFinder {
  
  private DiscoveryFactoryServiceFinder() {
    
  }
  
  public static DiscoveryFactoryService get () {
    // A locator lacking that interface throws ClassCastException here.
    return ((DiscoveryFactoryServiceLocator)GlobalServiceLocator.getServiceLocator()).getDiscoveryFactoryService();
  }
}
