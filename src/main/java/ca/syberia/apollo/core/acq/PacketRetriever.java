package ca.syberia.apollo.core.acq;

import ca.syberia.store.handler.NpPacketHandler;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;

/**
 * Specifies a method for handling data requests for packets
 * which are being retransmitted.
 */
public interface PacketRetriever
{
    /**
     * The implementation of this method must satisfy the specified
     * data request using the specified data handler object.  For
     * the purpose of selecting packets for retransmission, this
     * method should treat all channel bands equally.  In other
     * words, packet selection must include all packets in the time
     * and sequence number range of the data request, regardless of
     * the band id of the packet.
     */
    public int handleRetransmitRequest(DataRequest       request,
                                       NpPacketHandler   dataHandler,
                                       ProgressMonitor  monitor) throws IOException, InternalServerException;

}
