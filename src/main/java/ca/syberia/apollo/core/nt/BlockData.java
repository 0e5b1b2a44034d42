/*
 * Base for NT blocks that keeps the sender's address and port fixed at construction and works out
 * its length from whatever bytes the subclass returns.
 */
package ca.syberia.apollo.core.nt;

import ca.syberia.util.ByteArray;

import java.net.InetAddress;

public abstract class BlockData implements NtBlock
{
    private final InetAddress m_sourceAddress;
    private final int m_sourcePort;

    public BlockData(InetAddress address, int port)
    {
        m_sourceAddress = address;
        m_sourcePort = port;
    }

    @Override
    public InetAddress getAddress()
    {
        return m_sourceAddress;
    }

    @Override
    public int getPort()
    {
        return m_sourcePort;
    }

    /**
     * A null from getBytes gives a length of 0 instead of throwing.
     */
    public int getDataLength()
    {
        ByteArray bytes = getBytes();

        if (bytes != null)
        {
            return bytes.getLength();
        }
        
        return 0;
    }
}
