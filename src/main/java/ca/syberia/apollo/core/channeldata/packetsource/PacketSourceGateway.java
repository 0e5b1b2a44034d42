package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.BandServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

/**
 * Client-side link to one band server. It fetches current packets and switches that server's
 * reporting.
 */
public interface PacketSourceGateway
{

    /**
     * Retrieves data from the particular band server.
     * 
     * @param instrumentId instrument where packet is from (packets from different instruments can have the same band id)
     * @return the data from the band server, or null if there's a problem.
     */
    NPPacket getPacket(InstrumentId instrumentId, NmxField payload);

    /**
     * Returns the band server at the other end of this gateway.
     * 
     * @return the band server at the other end of this gateway.
     */
    BandServer getBandServer();

    /**
     * Instructs the band server at the end of this gateway to stop recording data.
     * 
     * @return true if the reporting state of the band server has been changed (or it was in the requested state) or false if stopping
     * the reporting was not possible.
     */
    boolean turnOffReporting();

    /**
     * Instructs the band server at the end of this gateway to start recording data.
     * 
     * @return true if the reporting state of the band server has been changed (or it was in the requested state) or false if making the
     * band server log was not possible.
     */
    boolean turnOnReporting();

}
