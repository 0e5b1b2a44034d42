package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

/**
 * Hands out sequence numbers for one band. It resumes from the most recent packet of the band in
 * the default store when one exists, and otherwise starts at zero.
 */
public class PacketSequencerImpl extends AbstractPacketSequencer
{
    private NPPacket m_packet;

    public PacketSequencerImpl(BandId bandId)
    {
        super(bandId);
    }

    /**
     * Gets the most recent packet, looking it up in the default store until one is known.
     */
    public NPPacket getMostRecentPacket()
    {
        if (m_packet == null)
        {
            m_packet = getMostRecentPacketFromStore();
        }
        return m_packet;
    }

    protected void setMostRecentPacket(NPPacket packet)
    {
        m_packet = packet;
    }

    /**
     * Continues from the sequence number of the most recent packet; -1 when there is none, so
     * that numbering starts at zero.
     */
    protected int init()
    {
        NPPacket lastPacket = getMostRecentPacket();
        if (lastPacket == null)
        {
            return -1;
        }
        return lastPacket.getSeqNo();
    }

    /**
     * With no registry or no default store there is no history, so this returns null. A store
     * failure is logged and also gives null, so the lookup is tried again later.
     */
    private NPPacket getMostRecentPacketFromStore()
    {
        try
        {
            if (StoreRegistryFinder.get() != null && StoreRegistryFinder.get().defaultStoreExists())
            {
                return StoreRegistryFinder.get().getDefaultStore().getMostRecentPacket(getBandId());
            }
        }
        catch (Exception e)
        {
            if (Log.isWarning())
            {
                Log.warning(this, 1, "Problem getting the most recent packet for " + getBandId(), e);
            }
        }
        return null;
    }
}
