/*
 * UDP byte receiver for a socket owned by a SocketSource and shared with other users. The factory
 * registers each instance as an observer of that source, and resetSocket is overridden to only
 * log.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.Log;

public class SharedSocketUdpByteReceiver extends UdpByteReceiver
{

    public static SharedSocketUdpByteReceiver createSharedSocketReceiver(
            String name, SocketSource socket, ByteReceiver receiver, int udpBufferSize )
        {
            SharedSocketUdpByteReceiver byteReceiver = new SharedSocketUdpByteReceiver( name, socket, receiver,
                    udpBufferSize );
            socket.addObserver( byteReceiver );
            return byteReceiver;

        }

    private SharedSocketUdpByteReceiver( String name, SocketSource socket, ByteReceiver receiver, int udpBufferSize )
    {
       super( name, socket, receiver, udpBufferSize );
    }

        /**
         * Leaving the socket untouched keeps it usable by the others that share it.
         */
        protected synchronized void resetSocket()
        {
            if( Log.isVerbose() )
                Log.verbose( this, 1, "The socket is shared -- not resetting socket" );

        }

}
