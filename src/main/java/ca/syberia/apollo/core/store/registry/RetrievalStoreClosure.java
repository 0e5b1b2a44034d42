package ca.syberia.apollo.core.store.registry;

import ca.syberia.store.RetrievalStore;

/**
 * Callback that is handed a RetrievalStore to work with.
 */
public interface RetrievalStoreClosure
{
    /**
     * Receives the store to work on. Nothing is returned, so results must be kept by the
     * implementation.
     */
    public void execute( RetrievalStore store );
}
