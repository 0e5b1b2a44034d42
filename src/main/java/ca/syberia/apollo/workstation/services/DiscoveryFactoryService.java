/*
 * Builds a NetworkDiscovery for a given UDP address and port.
 */
package ca.syberia.apollo.workstation.services;

import ca.syberia.apollo.discovery.NetworkDiscovery;

public interface DiscoveryFactoryService {

  public NetworkDiscovery createNetworkDiscovery(String udpAddress, int udpPort);
}
