/*
 * Fans each received block's bytes out to a fixed set of processors, all given the same ByteArray
 * in constructor order.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.apollo.core.nt.NtBlockReceiver;
import ca.syberia.util.ByteArray;

/**
 * Passes the bytes of each non-empty received block on to every registered processor
 */
public class ReceivedDataDispatcher implements NtBlockReceiver
{
    private final ReceivedDataProcessor[] m_processors;
    
    
    /**
     * An empty argument list is allowed; blocks are then accepted and discarded.
     */
    public ReceivedDataDispatcher(final ReceivedDataProcessor ... processors)
    {
        m_processors = processors;
    }

    
    @Override
    public void receiveBlock(final NtBlock block)
    {
        // Null or zero-length input is dropped here; calling dispatch directly skips this check.
        if (block != null && block.getBytes() != null && block.getBytes().getLength() > 0)
        {
            dispatch(block.getBytes());
        }
    }
    
    public void dispatch(final ByteArray data)
    {
        for (final ReceivedDataProcessor processor : m_processors)
        {
            processor.process(data);
        }
    }
}
