package ca.syberia.apollo.core.acq.http.mailbox;

import ca.syberia.packet.nc.NcPacket;
import ca.syberia.util.collections.BoundedQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.jcip.annotations.ThreadSafe;

/**
 * Simple in memory implementation of a mailbox for 
 * {@link ca.syberia.packet.nc.NcPacket}s.
 * 
 */
@ThreadSafe
public class NcMailbox 
{
    private static final NcMailbox INSTANCE = new NcMailbox();
    /**
     * This caps each mailbox key's queue.
     */
    private static final int MAX_MESSAGES_PER_MAILBOX = 256;
    
    /**
     * Every access to m_mailboxes and its queues holds this one lock, because HashMap is not
     * thread-safe.
     */
    private final Object m_mutex = new Object();
    
    private final Map<MailboxKey, Queue<NcPacket>> m_mailboxes = new HashMap<MailboxKey, Queue<NcPacket>>();

    /** Access to global instance */
    public static NcMailbox get()
    {
        return INSTANCE;
    }

    private NcMailbox() {}
    
    /**
     * Delivers an NcMessage.
     * @return the result of adding the message to the mailbox queue.
     */
    public boolean deliver(MailboxKey key, NcPacket message)
    {
        synchronized (m_mutex)
        {
            Queue<NcPacket> mailbox = getMailbox(key);
            // The first delivery to a key creates its mailbox.
            return mailbox.add(message);
        }
    }
    
    /**
     * Picks up from the mailbox up to maximumPickup.
     * @param key identifies the queue to use
     * @return a list which is empty if there is no mail
     */
    public List<NcPacket> pickup(MailboxKey key, int maximumPickup)
    {
        synchronized (m_mutex)
        {
            // Picking up from an unknown key also creates an empty mailbox for it.
            final Queue<NcPacket> mailbox = getMailbox(key);
            
            if (mailbox.isEmpty())
            {
                return Collections.emptyList();
            }
            else
            {
                // This takes the smaller of the request and the queue length: asking for 16 with
                // 40 queued returns 16 and leaves 24. maximumPickup must not be negative; 0
                // returns an empty list.
                final NcPacket[] result = new NcPacket[Math.min(maximumPickup, mailbox.size())];
                for (int i = 0;i<result.length;i++)
                {
                    result[i] = mailbox.poll();
                }
                return Arrays.asList(result);
            }
        }
    }
    
    private Queue<NcPacket> getMailbox(MailboxKey key)
    {
        // Mailboxes are created on demand and never removed.
        if (!m_mailboxes.containsKey(key))
        {
            // Each mailbox holds at most MAX_MESSAGES_PER_MAILBOX messages.
            m_mailboxes.put(key, new BoundedQueue<NcPacket>(MAX_MESSAGES_PER_MAILBOX));
        }
        
        return m_mailboxes.get(key);
    }
}
