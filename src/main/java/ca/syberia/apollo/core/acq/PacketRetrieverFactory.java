/*
 * Creates a PacketRetriever for a band server through its gateway.
 */
package ca.syberia.apollo.core.acq;

import java.io.IOException;

public interface PacketRetrieverFactory {

    public PacketRetriever createPacketRetriever(BandServer bandServer, BandServerGateway gateway)
            throws IOException;
}
