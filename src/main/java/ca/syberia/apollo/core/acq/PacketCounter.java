package ca.syberia.apollo.core.acq;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Counts packets, and how many of them were retransmitted.
 */

public class PacketCounter
{
    private int m_total = 0;
    private int m_retx = 0;

    public PacketCounter()
    {
        // Default constructor
    }

    /**
     * Starts the counts at the given values instead of zero.
     */
    public PacketCounter(int total, int retx)
    {
        m_total = total;
        m_retx  = retx;
    }

    /**
     * Increment the total number of packets, and potentially
     * also increment the number of packets which are being
     * retransmitted.
     */
    public void increment(NPPacket packet)
    {
        // Increment the total number of packets read.
        ++m_total;

        // Check the header of the packet to see whether or not it is
        // a retransmitted packet, and increment the count if necessary.
        if (packet.isRetx())
        {
            ++m_retx;
        }
    }

    /**
     * Adds the other counter's counts into this one and leaves the other unchanged. Returns this
     * so calls can be chained. There is no synchronization, and the int sums wrap on overflow.
     */
    public PacketCounter increment(PacketCounter numPackets)
    {
        m_total += numPackets.m_total;
        m_retx  += numPackets.m_retx;

        return this;
    }

    public int getTotal()
    {
        return m_total;
    }

    public int getRetx()
    {
        return m_retx;
    }

    public String toString()
    {
        return m_total + " packets (" + m_retx + " retx)";
    }

    
    /**
     * Equal when both counts match, consistent with hashCode.
     */
    public boolean equals(Object obj)
    {
        return ((obj instanceof PacketCounter) &&
                ((m_total == ((PacketCounter)obj).m_total) &&
                 (m_retx  == ((PacketCounter)obj).m_retx)));
    }

    
    public int hashCode()
    {
        // For example, a total of 10 with 2 retx hashes to 31 * 10 + 2 = 312.
        return 31 * m_total + m_retx;
    }
}
