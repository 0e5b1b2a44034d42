package ca.syberia.apollo.workstation.config;

/**
 * Supplies the workstation config service to whoever holds a locator.
 */
public interface ApolloWorkstationConfigServiceLocator
{
	ApolloWorkstationConfigService getApolloWorkstationConfigurationService();
}
