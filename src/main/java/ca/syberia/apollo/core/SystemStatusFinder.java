/*
 * Fetches SystemStatus from the global service locator, which must be a SystemStatusLocator or the
 * cast throws ClassCastException.
 */
package ca.syberia.apollo.core;

import ca.syberia.util.GlobalServiceLocator;

public class SystemStatusFinder {
    
    private SystemStatusFinder() {
        // Non-instantiable
    }

    public static SystemStatus get() {
        SystemStatusLocator serviceLocator = (SystemStatusLocator)GlobalServiceLocator.getServiceLocator();
        return serviceLocator.getSystemStatus();
    }
    
}
