package ca.syberia.apollo.core.store;

import ca.syberia.packet.np.core.NPPacket;

/**
 * An interface that handles the processing of packets.
 * Classes that implement this interface will usually act on the incoming packet, such
 * as converting it to a different format, and return a boolean specifying if further processing
 * is to be done.  
 */
public interface PacketProcessor
{
    /**
     * Process a packet.
     * 
     * @param packet The incoming packet to process.
     * 
     * @return
     * false if no further processing is to be done on the packet. 
     * true if further processing (such as storage) is allowed. 
     */
    public boolean processPacket( NPPacket packet );

}
