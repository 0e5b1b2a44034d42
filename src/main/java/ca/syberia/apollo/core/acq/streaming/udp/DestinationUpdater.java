package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.nt.UdpDestination;

import java.net.InetAddress;

/**
 * An interface for a service that needs to be notified of destination changes
 */
public interface DestinationUpdater
{

    /**
     * Update a service with a new destination
     * @param destination
     */
    void updateDestination(UdpDestination destination);

    
    /**
     * Get the address this streaming service currently resolves to.
     * @return
     */
    InetAddress getDestinationAddress();


    /**
     * Gets the port for this streaming service.
     * @return
     */
    int getDestinationPort();
}
