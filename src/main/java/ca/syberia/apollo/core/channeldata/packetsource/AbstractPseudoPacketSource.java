package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

/**
 * AbstractPseudoPacketSource is a Pseudo Packet source class in the Apollo system.
 * 
 */
public abstract class AbstractPseudoPacketSource extends AbstractInternalPacketSource implements PseudoPacketSource {

    /**
     * getCurrentPseudoPacket gets the current pseudo packet for a given resource.
     * 
     * @param resource
     *            the resource of interest.
     * @return NPPacket - the pseudo packet for the resource.
     * @throws UnsupportedOperationException
     *             if the request is not supported by this object
     */
    public NPPacket getCurrentPseudoPacket(NmxField resource) throws UnsupportedOperationException {
        // Delegates to getPseudoPacket, so whether UnsupportedOperationException is thrown is
        // decided there.
        return getPseudoPacket(resource);
    }


}
