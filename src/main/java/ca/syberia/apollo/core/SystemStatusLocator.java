/*
 * Declares a locator that extends ServiceLocator with a single lookup returning a SystemStatus.
 */
package ca.syberia.apollo.core;

import ca.syberia.util.ServiceLocator;

public interface SystemStatusLocator extends ServiceLocator
{

    public SystemStatus getSystemStatus();
}
