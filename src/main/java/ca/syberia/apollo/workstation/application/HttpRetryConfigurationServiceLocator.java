/*
 * Lets a service locator supply the HTTP retry configuration service.
 */
package ca.syberia.apollo.workstation.application;

public interface HttpRetryConfigurationServiceLocator
{
   HttpRetryConfigurationService getHttpRetryConfigurationService();
}
