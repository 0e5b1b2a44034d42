package ca.syberia.apollo.core.store;

import ca.syberia.util.progress.ProgressMonitor;

/**
 * The store handler implements this interface to receive notification
 * of store events.
 */
public interface StoreEventListener
{
    /**
     * Called when the store is opened.
     *
     * @param monitor the progress monitor
     */
    void storeOpenedEvent (final ProgressMonitor monitor);

    /**
     * Called when the store is closed.
     *
     */
    void storeClosedEvent ();

    /**
     * The text is used in progress monitor names and log messages during store events.
     */
    @Override
    String toString();
}
