package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.acq.nc.AddressableNcPacket;
import ca.syberia.apollo.core.acq.nc.NcPacketProcessor;
import ca.syberia.apollo.core.acq.udp.UdpBandServer;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.apollo.core.nt.NtBlockReceiver;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

/**
 * Acts as a NtBlockReceiver to receive incoming data packets, only to check them for compliance with the NC packet 
 * protocol. If the data doesn't conform, it's passed on, unmodified, to a seperate NtBlockReceiver
 */
public class IncomingDataStreamDispatcher implements NtBlockReceiver
{
    private final NcPacketProcessor m_ncPacketProcessor;
    private final NtBlockReceiver m_defaultBlockReceiver;
    private final SocketSource m_socketSource;
    
    
    /**
     * @param defaultBlockReceiver
     *        A reference to the receiver all non-conforming NC data is sent to
     * @param ncPacketProcessor
     *        A reference to the NC packet processor that all NC conforming data will be sent to
     * @param socketSource
     *        Provides socket support specific to the transport
     */
    public IncomingDataStreamDispatcher(final NtBlockReceiver defaultBlockReceiver, final NcPacketProcessor ncPacketProcessor, final SocketSource socketSource)
    {
        m_defaultBlockReceiver = defaultBlockReceiver;
        m_ncPacketProcessor = ncPacketProcessor;
        m_socketSource = socketSource;
    }

    
    /**
     * Conforms to NtBlockReceiver and is the callback used to pass data blocks into this packet  
     */
    @Override
    public void receiveBlock(final NtBlock block)
    {
        final ByteArray rawData = block.getBytes();
        // The flag stays false on NPException, on a non-NC version or when the processor declines,
        // so the block then goes unchanged to the default receiver.
        boolean success = false;
        // 20035 is the version value identifying NC formatted packets
        if (NcPacketImpl.readVersion(rawData, 0) == 20035)
        {
            UdpBandServer bandServer = null;
            try
            {
                final NcPacket packet = NcPacketFactory.get().create(rawData);
                // The band server is built from the block's source address and port plus the
                // transport's socket source.
                bandServer = new UdpBandServer(block.getAddress(), block.getPort(), m_socketSource);
                success = m_ncPacketProcessor.processNcPacket(new AddressableNcPacket(bandServer, packet));
            }
            catch (final NPException ex)
            {
                Log.warning(this, 49, "Invalid NC packet received from " + block.getAddress() + ":" + block.getPort(), ex);
            }
        }
        
        if (success == false)
        {
            // Blocks that fail NC handling are forwarded, never dropped.
            m_defaultBlockReceiver.receiveBlock(block);
        }
    }
}
