package ca.syberia.apollo.core.nt;

import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.Log;

/**
 * <p>A SharedSocketUdpDataSender does not close the socket.  So it can be reused by another sender.</p>
 *
 */

public class SharedSocketUdpDataSender extends UdpDataSender
{

    /**
     * Instances made here are registered as observers of the socket source.
     */
    public static SharedSocketUdpDataSender createSharedSocketSender( SocketSource socket, UdpDestination destination )
    {
        SharedSocketUdpDataSender sender = new SharedSocketUdpDataSender( socket, destination );
        socket.addObserver( sender );
        return sender;
    }

    protected SharedSocketUdpDataSender( SocketSource socket, UdpDestination destination )
    {
        super( socket, destination );
    }

    /** {@inheritDoc} */
    @Override
    public void close()
    {
        // Do not close.  The socket is being reused.
    }


    /** {@inheritDoc} since the socket is being shared */
    @Override
    protected void resetSocket( UdpDestination destination )
    {
        // Resetting would disturb every other user of the shared socket, so this only logs.
        if( Log.isVerbose() )
            Log.verbose( this, 1, "The socket is shared -- not resetting socket" );
    }


    @Override
    public void updateDestination( UdpDestination destination )
    {
        // Only a plain socket paired with a multicast destination is refused. A multicast socket
        // may take any destination, and any socket may take a unicast one. The check runs before
        // the destination changes.
        if( !isMulticastSocket() && destination.isMulticastAddress() )
        /* A shared plain DatagramSocket cannot be replaced by a MulticastSocket here,
         * since the socket comes from the socket source.
         */
        {
            throw new IllegalStateException( "Cannot create a new MulticastSocket when the current DatagramSocket is given." );
        }
        super.updateDestination( destination );
    }

}
