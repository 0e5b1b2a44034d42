package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;

import java.io.IOException;

/**
 * Hands out sequence numbers for one band. It resumes from the most recent packet in the default
 * store when one exists.
 */
public class PacketSequencer
{
    

    /**
     * Equals 2^24 - 1, so numbers wrap from here back to 0.
     */
    private static final int MAX_SEQUENCE_NUMBER = 16777215;

    /**
     * MIN_VALUE means "not known yet". Otherwise the value stays in 0..MAX_SEQUENCE_NUMBER.
     */
    private int m_seqNo = Integer.MIN_VALUE;
    private NPPacket m_packet;
    private boolean m_seqNoIssued;

    private final BandId m_bandId;

    public PacketSequencer(BandId bandId)
    {
        m_bandId = bandId;
        init(); // try to load a cached seqNo

    }

    private synchronized void  incrementSeqNo()
    {
        if (m_seqNo == Integer.MIN_VALUE)
        {
            // for the first call, see if a seqNo was saved
            init();
            if (m_seqNo == Integer.MIN_VALUE)
            {
                // no cached value, we will start the logger at seqNo zero
                m_seqNo = 0;
                return;

            }
        }
        else if  (m_seqNo ==0 && !m_seqNoIssued && getMostRecentPacket() == null)
        {
            // looks like we started the logger at seqNo zero
            // it doesn't seem to have been used yet
            return;
        }
        m_seqNo = incrementSeqNo(m_seqNo);
    }

    protected int incrementSeqNo(int seqNo)
    {
       // For example, 5 gives 6 and 16777215 gives 0.
       return (seqNo + 1) % (MAX_SEQUENCE_NUMBER + 1);

    }

    /**
     * do we have to support synchronized access on this?
     * @return the next sequence number for data from this service
     */
    public synchronized int getNextSeqNo()
    {
        incrementSeqNo();
        m_seqNoIssued = true;
        return getSeqNo();
    }

    public int getSeqNo()
    {
        if (m_seqNo == Integer.MIN_VALUE)
        {
            init(); // try to load a cached seqNo
            if (m_seqNo == Integer.MIN_VALUE)
            {
                // couldn't find a cached seqNo - use 0.
                m_seqNo = 0;
            }
        }

        return m_seqNo;
    }

    public NPPacket getMostRecentPacket()
    {
        if (m_packet == null)
        {
            init();
        }
        return m_packet;
    }

    /**
     * A store failure is logged and leaves the state untouched. The number stays unknown, and init
     * is retried on the next lookup.
     */
    private void init()
    {
        try
        {
            NPPacket lastPacket = getMostRecentPacket(getBandId());
            if (lastPacket != null)
            {
                setMostRecentPacket(lastPacket);
                // Continues from the stored packet's number, so the next increment follows on from
                // it.
                m_seqNo = m_packet.getSeqNo();
            }
        }
        catch (Exception e)
        {
            if (Log.isWarning())
            {
                Log.warning(this, 1, "Problem getting the most recent packet for " + getBandId(), e);

            }
        }

    }

    private BandId getBandId()
    {
        return m_bandId;
    }

    protected void setMostRecentPacket(NPPacket packet)
    {
        m_packet = packet;
    }

    private NPPacket getMostRecentPacket(BandId bandId) throws IOException
    {
        // With no registry or no default store there is no history, so this returns null instead
        // of throwing.
        if (StoreRegistryFinder.get() != null && StoreRegistryFinder.get().defaultStoreExists())
        {
            NPPacket lastPacket = StoreRegistryFinder.get().getDefaultStore().getMostRecentPacket(bandId);
            return lastPacket;
        }
        return null;
    }

}
