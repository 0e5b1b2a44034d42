package ca.syberia.cfg;

import ca.syberia.util.ServiceLocator;

/**
 * Service locator that gives access to the application's configuration service.
 */
public interface ConfigServiceLocator extends ServiceLocator {

    GlobalConfigService getGlobalConfigService();
}
