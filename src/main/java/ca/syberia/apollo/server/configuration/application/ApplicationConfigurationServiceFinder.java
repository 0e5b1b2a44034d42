/*
 * Fetches the service from the global locator, which must implement
 * ApplicationConfigurationServiceLocator, or the cast throws ClassCastException.
 */
package ca.syberia.apollo.server.configuration.application;

import ca.syberia.util.GlobalServiceLocator;

public class ApplicationConfigurationServiceFinder {
	public static ApplicationConfigurationService get() {
		return ((ApplicationConfigurationServiceLocator)GlobalServiceLocator.getServiceLocator()).getApplicationConfigurationService();
	}
}
