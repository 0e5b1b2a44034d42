/*
 * Extends the byte-receiver contract with a callback that also carries the sender's address and
 * port.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;

public interface AddressableByteReceiver extends ByteReceiver
{
    void receive(ByteArray byteArray, InetAddress ipAddress, int port);
}
