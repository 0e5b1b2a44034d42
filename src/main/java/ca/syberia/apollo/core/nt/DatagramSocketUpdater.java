/*
 * Read-only view of a datagram socket's local address, its port and whether it is multicast.
 */
package ca.syberia.apollo.core.nt;

import java.net.InetAddress;

public interface DatagramSocketUpdater
{
    InetAddress getLocalAddress();
    int getLocalPort();

    boolean isMulticastSocket();
}
