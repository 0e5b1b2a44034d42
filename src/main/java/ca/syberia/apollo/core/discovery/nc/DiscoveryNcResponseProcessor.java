package ca.syberia.apollo.core.discovery.nc;

import ca.syberia.apollo.discovery.message.DiscoveryMessage;
import ca.syberia.packet.nc.NcPacket;

/**
 * Turns a received discovery response into a DiscoveryMessage.
 */
public interface DiscoveryNcResponseProcessor
{
    /**
     * @throws DiscoveryNcException if extracting relevant data failed
     */
    DiscoveryMessage process(final NcPacket packet) throws DiscoveryNcException;
}
