/*
 * Wraps another store closure and counts how many times it is run, so a caller can tell afterwards
 * whether any store reached it at all. The count is atomic, so calls from several threads are each
 * counted.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.apollo.core.store.registry.RetrievalStoreClosure;
import ca.syberia.store.RetrievalStore;

import java.util.concurrent.atomic.AtomicInteger;

public class StoreClosureCountingForwarder implements RetrievalStoreClosure
{
    private final AtomicInteger m_count = new AtomicInteger(0);
    private final RetrievalStoreClosure m_delegate;

    public StoreClosureCountingForwarder(RetrievalStoreClosure delegate)
    {
        m_delegate = delegate;
    }

    public int getCount()
    {
        return m_count.get();
    }

    public void execute(RetrievalStore retrievalStore)
    {
        m_count.incrementAndGet();
        m_delegate.execute(retrievalStore);
    }
}
