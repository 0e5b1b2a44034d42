/*
 * Keeps a BinderKeeper in step with a read-only binder configuration. At construction and on each
 * updateConfiguration call, resetBinder copies the API key, enabled flag, URL text and absolute
 * cache-file path into a BinderKeeperResetter, whose reset passes them to this keeper.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.binder.BinderKeeper;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.binder.services.BinderConfigurationReadOnly;

/**
 * Maintains a connection to a binder, reset from the binder configuration.
 */
public class ConfigurableBinderKeeper extends BinderKeeper {
    private final BinderKeeperResetter m_resetter;
    private final BinderConfigurationReadOnly m_binderConfigurationImpl;

    public ConfigurableBinderKeeper(BinderConfigurationReadOnly binderConfigurationImpl, ErrorReport errorReport) {
        super(errorReport);
        m_binderConfigurationImpl = binderConfigurationImpl;
        // Created after super(), so the resetter first copies the keeper's current settings;
        // resetBinder then overwrites all four before calling reset.
        m_resetter = new BinderKeeperResetter(this);
        resetBinder();
    }

    private synchronized void resetBinder() {
        m_resetter.setApiKey(m_binderConfigurationImpl.getApiKey());
        m_resetter.setEnabled(m_binderConfigurationImpl.isEnabled());
        m_resetter.setURL(m_binderConfigurationImpl.getBinderUrl().toString());
        m_resetter.setCacheFileName(m_binderConfigurationImpl.getCacheFile().getAbsolutePath());
        m_resetter.reset();
    }

    /**
     * Called when there is a new binder configuration.
     */
    public void updateConfiguration() {
        resetBinder();
    }
}
