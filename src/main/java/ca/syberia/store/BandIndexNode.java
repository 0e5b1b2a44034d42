package ca.syberia.store;

import ca.syberia.io.RandomAccessIF;

import java.io.IOException;

/**
 * An entry of the BandManager table: a band index and the address in the band table segment where
 * its node starts. A node is the size of the band index (int) followed by the band index itself.
 * Nodes sort by address, the order they have in the table.
 */
class BandIndexNode implements Comparable
{
    private static final int SIZE_OF_NODE_SIZE = 4;

    private final BandIndex m_index;
    private long m_address;

    BandIndexNode(BandIndex index, long address)
    {
        m_index = index;
        m_address = address;
    }

    BandIndex getIndex()
    {
        return m_index;
    }

    long getAddress()
    {
        return m_address;
    }

    void setAddress(long address)
    {
        m_address = address;
    }

    /**
     * The bytes the node takes in the table, its size field included.
     */
    int size()
    {
        return SIZE_OF_NODE_SIZE + m_index.getSize();
    }

    /**
     * Writes the node at its address; the file is left positioned after it.
     */
    void write(RandomAccessIF file) throws IOException
    {
        file.seek(m_address);
        file.writeInt(m_index.getSize());
        m_index.write(file);
    }

    public int compareTo(Object o)
    {
        long other = ((BandIndexNode)o).m_address;
        if (m_address == other)
            return 0;
        return m_address < other ? -1 : 1;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BandIndexNode))
            return false;
        BandIndexNode node = (BandIndexNode)o;
        return node.m_address == m_address && node.m_index == m_index;
    }

    public int hashCode()
    {
        return (int)(m_address ^ (m_address >>> 32));
    }

    public String toString()
    {
        return m_index.getBandId() + " @" + m_address;
    }
}
