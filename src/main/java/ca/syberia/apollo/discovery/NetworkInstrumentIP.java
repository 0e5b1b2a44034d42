/*
 * Minimal contract for anything that can report its network address.
 */
package ca.syberia.apollo.discovery;

import java.net.InetAddress;

public interface NetworkInstrumentIP
{
    InetAddress getAddress();
}
