/*
 * Connects a UDP socket source to an addressable receiver, so each received payload is passed on
 * with the address and port it came from.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.ByteArray;

import java.net.InetAddress;

public class AddressableUdpByteReceiver extends UdpByteReceiver
{
    /**
     * The receiver is added as a socket observer only after it is fully built, and the private
     * constructor means every instance comes from here already wired to its socket.
     */
    public static AddressableUdpByteReceiver createAddressable(String name, SocketSource socket, AddressableByteReceiver receiver, int maxDataSize)
    {
        AddressableUdpByteReceiver udpReceiver = new AddressableUdpByteReceiver(name, socket, receiver, maxDataSize);

        socket.addObserver(udpReceiver);

        return udpReceiver;
    }

    private AddressableUdpByteReceiver(String name, SocketSource socket, AddressableByteReceiver receiver, int maxDataSize)
    {
        super(name, socket, receiver, maxDataSize);
    }

    /**
     * The cast depends on the factory having been given an AddressableByteReceiver; the receiver
     * gets a clone of the bytes rather than the array passed to this method.
     */
    @Override
    protected void receive(ByteArray byteArray, InetAddress ipAddress, int port)
    {
        ((AddressableByteReceiver)getDataReceiver()).receive(((ByteArray)byteArray.clone()), ipAddress, port);

    }
}
