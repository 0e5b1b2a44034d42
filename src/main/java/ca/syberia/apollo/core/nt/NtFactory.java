/*
 * Builds the sending and receiving pieces of the fragmentation layer and hands each the settings
 * fixed at construction. The maximum UDP block size becomes the receive buffer size for both
 * byte-receiver creators. One BlockService, built with the block time-to-live, goes to every
 * NtFragmentReceiver this factory creates.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.util.Bytes;
import ca.syberia.util.Time;

public class NtFactory
{
    public static final int DEFAULT_MAX_UDP_BLOCK_SIZE = (int)Bytes.kilobytesToBytes( 8 );
    public static final long DEFAULT_NT_BLOCK_TIME_TO_LIVE = Time.minutesToMillis( 3 );

    private BlockService m_blockService;

    private final int m_udpReceiverBufferSize;

    public NtFactory()
    {
        this( DEFAULT_MAX_UDP_BLOCK_SIZE, DEFAULT_NT_BLOCK_TIME_TO_LIVE );
    }

    public NtFactory( int maxUdpBlockSize, long timeToLive )
    {
        m_udpReceiverBufferSize = maxUdpBlockSize;
        // Replacing the service later through setBlockService affects only fragment receivers
        // created afterwards; earlier ones keep the instance they were given.
        setBlockService( new BlockServiceImpl( timeToLive ) );
    }

    public BlockSender createNtBlockSender( final ByteConsumer consumer, NtConfig ntResource )
    {
        return new NtBlockSenderImpl( consumer, ntResource );
    }

    public UdpDataSender createUdpDataSender( SocketSource socket, UdpDestination destination )
    {
        return SharedSocketUdpDataSender.createSharedSocketSender( socket, destination );
    }

    public UdpByteReceiver createUdpByteReceiver( String name, SocketSource socket, AddressableByteReceiver byteReceiver )
    {
        // Unlike creatUdpByteReceiver, this variant registers itself as an observer of the socket
        // source and does not reset the socket, so several users can share it.
        return SharedSocketUdpByteReceiver.createSharedSocketReceiver( name, socket, byteReceiver, getBufferSize() );
    }

    public int getMaxUdpBlockSize()
    {
        return m_udpReceiverBufferSize;
    }

    private int getBufferSize()
    {
        return m_udpReceiverBufferSize;
    }

    public UdpByteReceiver creatUdpByteReceiver( String name, SocketSource socket, AddressableByteReceiver byteReceiver )
    {
        return UdpByteReceiver.create( name, socket, byteReceiver, getBufferSize() );
    }

    public NtFragmentReceiver createNtFragmentReceiver( NtBlockReceiver blockReceiver )
    {
        return new NtFragmentReceiver( blockReceiver, getBlockService() );
    }

    public void setBlockService( BlockService blockService )
    {
        m_blockService = blockService;
    }

    public BlockService getBlockService()
    {
        return m_blockService;
    }

}
