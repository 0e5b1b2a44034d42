package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.packet.Packet;

/**
 * Maps an NMXP packet's instrument and channel to the BandId used to fetch stored data.
 */
interface NmxpBandIdConverter
{
    /**
     * @param pkt nmxp packet to look up
     * @return bandId to retrieve from data store
     */
    BandId getBandId(Packet pkt);
}
