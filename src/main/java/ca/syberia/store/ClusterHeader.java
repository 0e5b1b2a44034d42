package ca.syberia.store;

import ca.syberia.io.Header;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.store.exception.InvalidDataException;

import java.io.IOException;

/**
 * The first 32 bytes of a cluster segment: START_ID, the cluster id (int), the size of the
 * cluster (long), the address where the next packet goes (long), whether the cluster was closed
 * properly (int, 1 or 0), and 4 bytes of padding.
 */
class ClusterHeader
{
    static final byte[] START_ID = {(byte)'C', (byte)'H', (byte)'C', (byte)'L'};

    /**
     * The bytes of the header; packets start right after it.
     */
    static final int SIZE = 32;

    private static final int SIZE_OF_PADDING = SIZE - START_ID.length - 4 - 8 - 8 - 4;

    private int m_clusterId;
    private long m_clusterSize;
    private long m_nextAddressToWrite;
    private boolean m_closed;

    /**
     * A header for a new cluster; nothing is written past the header yet.
     */
    ClusterHeader(int clusterId, long clusterSize)
    {
        m_clusterId = clusterId;
        m_clusterSize = clusterSize;
        m_nextAddressToWrite = SIZE;
        m_closed = true;
    }

    /**
     * Reads the header at the current position of the file.
     *
     * @exception InvalidDataException if the file holds no cluster header there.
     */
    ClusterHeader(RandomAccessIF file) throws IOException
    {
        byte[] id = new byte[START_ID.length];
        file.readFully(id);
        if (Header.whichID(id, new byte[][] { START_ID }) != 0)
            throw new InvalidDataException(Header.makeString(START_ID), Header.makeString(id));
        m_clusterId = file.readInt();
        m_clusterSize = file.readLong();
        m_nextAddressToWrite = file.readLong();
        m_closed = file.readInt() != 0;
        file.skipBytes(SIZE_OF_PADDING);
    }

    /**
     * Writes the header at the current position of the file.
     *
     * @param isClosed whether the cluster's packets are all written out.
     */
    void write(RandomAccessIF file, boolean isClosed) throws IOException
    {
        m_closed = isClosed;
        file.write(START_ID);
        file.writeInt(m_clusterId);
        file.writeLong(m_clusterSize);
        file.writeLong(m_nextAddressToWrite);
        file.writeInt(isClosed ? 1 : 0);
        file.write(new byte[SIZE_OF_PADDING]);
    }

    /**
     * The bytes the header takes at the start of the cluster.
     */
    long getSize()
    {
        return SIZE;
    }

    int getClusterId()
    {
        return m_clusterId;
    }

    void setClusterId(int clusterId)
    {
        m_clusterId = clusterId;
    }

    long getClusterSize()
    {
        return m_clusterSize;
    }

    long getNextAddressToWrite()
    {
        return m_nextAddressToWrite;
    }

    void setNextAddressToWrite(long address)
    {
        m_nextAddressToWrite = address;
    }

    boolean wasClosed()
    {
        return m_closed;
    }

    public String toString()
    {
        return "Cluster #" + m_clusterId + " size: " + m_clusterSize + (m_closed ? " closed" : " not closed");
    }
}
