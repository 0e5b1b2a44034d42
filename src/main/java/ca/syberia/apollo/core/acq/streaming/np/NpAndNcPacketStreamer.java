/*
 * Adds a method for streaming NC packets to NP packet streaming.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.packet.nc.NcPacket;

public interface NpAndNcPacketStreamer extends NpPacketStreamer
{
    void streamNcPacket( NcPacket packet );
}
