package ca.syberia.apollo.workstation.binder.channelindex;

/**
 * Resets the binder keeper with the newest settings.
 *
 */
public class BinderKeeperResetter {
    private final ConfigurableBinderKeeper m_binderKeeper;

    /**
     * Volatile so values set on one thread are visible to reset() on another.
     */
    private volatile boolean m_isEnabled;
    private volatile String m_url;
    private volatile String m_cacheFileName;
    private volatile String m_apiKey;


    /**
     * Creates a new instance initialized from the binder keeper's current settings
     * @param binderKeeper the binder keeper to reset
     */
    public BinderKeeperResetter(ConfigurableBinderKeeper binderKeeper) {
        // Seeded from the keeper itself, so reset() with no setter calls re-applies the keeper's
        // current settings.
        m_binderKeeper = binderKeeper;
        setEnabled(m_binderKeeper.isEnabled());
        setApiKey(m_binderKeeper.getApiKey());
        setURL(m_binderKeeper.getURL());
        setCacheFileName(m_binderKeeper.getCacheFile());
    }

    public final void setApiKey(String apiKey) {
        m_apiKey = apiKey;
    }

    public final void setCacheFileName(String fileName) {
        m_cacheFileName = fileName;
    }

    public final void setURL(String url) {
        m_url = url;
    }

    public final void setEnabled(boolean enabled) {
        m_isEnabled = enabled;
    }
    /**
     * Passes the last values set, unvalidated, to the keeper.
     */
    public void reset() {
        m_binderKeeper.reset(m_isEnabled, m_url, m_cacheFileName, m_apiKey);
    }
}
