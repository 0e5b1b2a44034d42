package ca.syberia.apollo.core.store.registry;

/**
 * Abstract class of all store openers
 *
 * @see StoreOpener
 */
public abstract class AbstractStoreOpener implements StoreOpener {
    /**
     * Set once at construction and never changed, so the id stays fixed for this opener's
     * lifetime.
     */
    private final String m_storeId;

    public AbstractStoreOpener(final String storeId) {
        m_storeId = storeId;
    }

    @Override
    public String getStoreId() {
        return m_storeId;
    }
}
