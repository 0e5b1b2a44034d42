package ca.syberia.apollo.core.acq.http.mailbox;

import ca.syberia.apollo.core.acq.BandServerGateway;
import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.http.HttpBandServer;

/**
 * HTTP band server identified by a {@link MailboxKey}.
 */
public class MailboxHttpBandServer extends HttpBandServer
{
    private final MailboxKey m_mailboxKey;
    
    /**
     * @param key identifies the mailbox of this band server
     */
    public MailboxHttpBandServer(MailboxKey key)
    {
        // The band server takes only the key's address. The id is kept only in the mailbox key.
        super(key.getIpAddress());
        m_mailboxKey = key;
    }
    
    /** @inheritDoc */
    @Override
    public BandServerGateway createGateway(DataAcquisition acqManager)
    {
        // acqManager is not used. The gateway needs only this server's address and mailbox key.
        return new BandServerGatewayHttpMailbox(this);
    }
    
    public MailboxKey getMailboxKey()
    {
        return m_mailboxKey;
    }
}
