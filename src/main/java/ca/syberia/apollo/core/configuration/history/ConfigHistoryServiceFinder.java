package ca.syberia.apollo.core.configuration.history;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Use to retrieve the service locator for config history data.
 */
public class ConfigHistoryServiceFinder
{
    private ConfigHistoryServiceFinder()
    {
    }
    
    /*
     * Retrieves the config history service from the service locator
     */
    public static ConfigHistoryService get()
    {
        // Throws ClassCastException if the global locator does not implement
        // ConfigHistoryServiceLocator.
        return ((ConfigHistoryServiceLocator)GlobalServiceLocator.getServiceLocator()).getConfigHistoryService();
    }
}
