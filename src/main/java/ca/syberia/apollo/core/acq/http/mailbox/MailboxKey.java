package ca.syberia.apollo.core.acq.http.mailbox;

import ca.syberia.util.helper.HashCodeHelper;

import java.net.InetAddress;

/**
 * Used to identify the queue for a mailbox.
 * 
 */
public class MailboxKey 
{
    private final InetAddress m_address;
    private final String m_id;
    private final int m_hash;
    
    /**
     * Uniquely identifies a gateway.
     * @param hostname
     * @param id (must not be null but can be "");
     */
    MailboxKey(InetAddress hostname, String id)
    {
        m_address = hostname;
        m_id = id;
        
        // The hash is computed once. Both fields are final, so it cannot go stale.
        m_hash = HashCodeHelper.hash(m_address, m_id);
    }

    /** Hash based on address and id */
    @Override
    public int hashCode()
    {
        return m_hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        MailboxKey that = (MailboxKey)obj;
        // Address and id must both match, as in the hash. The id must not be null, since equals
        // and toString use it directly.
        return (m_address.equals(that.m_address)) && m_id.equals(that.m_id);
    }

    @Override
    public String toString()
    {
        return m_address.getHostAddress() + '(' + m_id + ')';
    }

    public InetAddress getIpAddress()
    {
        return m_address;
    }
}
