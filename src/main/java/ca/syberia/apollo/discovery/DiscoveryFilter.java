package ca.syberia.apollo.discovery;

import ca.syberia.apollo.discovery.message.DiscoveryMessage;

/**
 * Returning false makes the discovery ignore the message.
 */
public interface DiscoveryFilter
{

    /**
     * <pre>
     * returns true if the discovery process should process data from this message
     * </pre>
     */
    boolean shouldProcess(DiscoveryPacket packet, DiscoveryMessage message);

}
