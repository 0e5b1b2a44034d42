/*
 * Keeps one packet source gateway per band server and hands it out on request. The first request
 * for a band server builds a PacketSourceGatewayImpl and caches it, and later requests return the
 * cached one. A gateway can also be registered directly, which replaces any cached entry. The map
 * is shared between callers and is only touched while holding this object's lock.
 */
package ca.syberia.apollo.core.gateway;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGateway;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayFactory;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceGatewayImpl;

import java.util.HashMap;
import java.util.Map;

public class ApolloGatewayFactory implements PacketSourceGatewayFactory {

  /**
   * Keyed by BandServer through HashMap's equals and hashCode, so two band servers that compare
   * equal share one gateway.
   */
  private final Map m_gateways = new HashMap();

  public ApolloGatewayFactory() {
  }

  /**
   * Returns the gateway for the specified band server, creating it if needed.
   */
  public PacketSourceGateway getPacketSourceGateway(BandServer bandServer) {
    if (bandServer == null) {
      throw new IllegalArgumentException("Band Server must not be null");
    }
    PacketSourceGateway answer;
    synchronized (this) {
      answer = (PacketSourceGateway) m_gateways.get(bandServer);
    }
    // A miss here is not final: createGateway looks again under the lock, so two threads that miss
    // together still get the same instance.
    if (answer == null) {
      answer = createGateway(bandServer);
    }
    return answer;
  }

  private synchronized PacketSourceGateway createGateway(BandServer bandServer) {
    PacketSourceGateway answer = (PacketSourceGateway) m_gateways.get(bandServer);
    if (answer == null) {
      answer = new PacketSourceGatewayImpl(bandServer);
      m_gateways.put(bandServer, answer);
    }
    return answer;
  }

  public synchronized void registerPacketSourceGateway(PacketSourceGateway gateway) {
    // Overwrites any gateway already cached for that band server, including one built by
    // createGateway.
    m_gateways.put(gateway.getBandServer(), gateway);
  }

}
