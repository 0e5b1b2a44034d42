/*
 * Discovery transport factory that also reports a single address and port.
 */
package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.transport.DiscoveryTransportFactory;

import java.net.InetAddress;

public interface NetworkDiscoveryTransportFactory extends DiscoveryTransportFactory
{

    InetAddress getInetAddress();

    int getPort();

}
