/*
 * Maps NMXP packets to BandIds, keyed by instrument ID and channel. updateBandIdMap stores an NP
 * packet's BandId under the key of the matching NmxPacket, and getBandId later looks up a
 * retransmission request or NmxPacket by the same key.
 */
package ca.syberia.npToNmxp;

import ca.syberia.field.BandId;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.Packet;
import ca.syberia.packet.ReTxRequestPacket;
import ca.syberia.packet.np.core.NPPacket;

import java.util.HashMap;
import java.util.Map;

class NmxpBandIdConverterImpl implements NmxpBandIdConverter
{    
    private final Map<String, BandId> m_nmxpToBandIdMap = new HashMap<String, BandId>();

    protected void updateBandIdMap(NmxPacket nmxpPkt, NPPacket npPkt)
    {
        String id = getNmxpIdInfo(nmxpPkt);
        // A later update for the same key replaces the earlier BandId.
        m_nmxpToBandIdMap.put(id, npPkt.getBandId());
    }
    
    public BandId getBandId(Packet pkt)
    {
        String pktId = getNmxpIdInfo(pkt); 
        return m_nmxpToBandIdMap.get(pktId);
    }
    
    private String getNmxpIdInfo(Packet pkt)
    {
        int id = -1;
        int chan = -1;
        if(pkt instanceof ReTxRequestPacket)
        {
            ReTxRequestPacket rPkt = (ReTxRequestPacket)pkt;
            id = rPkt.getInstrumentID();
            chan = rPkt.getChannel();
        }
        else if (pkt instanceof NmxPacket)
        {
            NmxPacket nPkt = (NmxPacket)pkt;
            id = nPkt.getInstrumentID();
            chan = nPkt.getChannel();
        }
        // The channel stays -1 for any packet that is neither type, so no key is built and null is
        // returned. For example, instrument 42 channel 3 gives the key 42_3.
        if (chan < 0) return null;

        return "" + id + "_" + chan;
    }
}
