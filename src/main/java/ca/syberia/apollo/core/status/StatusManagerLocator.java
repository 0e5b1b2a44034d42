package ca.syberia.apollo.core.status;

import ca.syberia.util.ServiceLocator;

/**
 * Service locator handing out a StatusManager per source url; resetStatusManagers applies to every
 * manager it holds.
 */
public interface StatusManagerLocator extends ServiceLocator {
    
    
    /**
     * Get a status manager to use within the server; creates one if needed/necessary.
     * @param sourceUrl
     * @return
     */
    public StatusManager getStatusManager(String sourceUrl);

    /**
     * Reset all status managers in locator.
     */
    public void resetStatusManagers();
}
