/*
 * Contract the global service locator must meet so ApplicationConfigurationServiceFinder can cast
 * it and obtain the service.
 */
package ca.syberia.apollo.server.configuration.application;

public interface ApplicationConfigurationServiceLocator {
	public ApplicationConfigurationService getApplicationConfigurationService();
}
