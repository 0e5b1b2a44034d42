package ca.syberia.apollo.core.configuration.history;

/**
 * To be used by entities that require access to
 * config history.
 * 
 */
public interface ConfigHistoryServiceLocator
{
    /**
     * ConfigHistoryServiceFinder casts the global service locator to this interface.
     */
    ConfigHistoryService getConfigHistoryService();
}
