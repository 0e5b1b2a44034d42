/*
 * Per-band sequence counter that is initialized lazily. Subclasses supply the start value through
 * init, each advance is delegated to NpPacketFactory.nextSequenceNumber for the band, and
 * Integer.MIN_VALUE marks "not yet initialized".
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NpPacketFactory;

public abstract class AbstractPacketSequencer implements PacketSequencer
{
    private int m_seqNo = Integer.MIN_VALUE;

    private final BandId m_bandId;
    
    public AbstractPacketSequencer(BandId id)
    {
        m_bandId = id;
    }

    private synchronized void incrementSeqNo()
    {
        if (m_seqNo == Integer.MIN_VALUE)
        {
            // Here the init value is used as-is even when negative, whereas getSeqNo clamps a
            // negative value to 0. For example, with init returning -1, getNextSeqNo advances from
            // -1, while getSeqNo alone yields 0.
            m_seqNo = init();
        }
        m_seqNo = NpPacketFactory.instance().nextSequenceNumber(getBandId(), m_seqNo);
    }
    
    /**
     * Both methods hold the same lock, so the advance and the read happen together.
     */
    public synchronized int getNextSeqNo()
    {
        incrementSeqNo();
        return getSeqNo();
    }
    
    public synchronized int getSeqNo()
    {
        if (m_seqNo == Integer.MIN_VALUE)
        {
            m_seqNo = init();
            if (m_seqNo < 0)
            {
                m_seqNo = 0;
            }
        }
        return m_seqNo;
    }

    protected BandId getBandId()
    {
        return m_bandId;
    }
    
    protected abstract int init();
}
