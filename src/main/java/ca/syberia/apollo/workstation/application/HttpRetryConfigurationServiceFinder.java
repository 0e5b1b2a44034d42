/*
 * Returns the HTTP retry configuration service by casting the global service locator to
 * HttpRetryConfigurationServiceLocator, which throws ClassCastException if the locator does not
 * implement that interface.
 */
package ca.syberia.apollo.workstation.application;

import ca.syberia.util.GlobalServiceLocator;

public class HttpRetryConfigurationServiceFinder
{
   private HttpRetryConfigurationServiceFinder()
   {
   }

   public static HttpRetryConfigurationService get()
   {
      HttpRetryConfigurationServiceLocator locator = (HttpRetryConfigurationServiceLocator) GlobalServiceLocator
            .getServiceLocator();
      return locator.getHttpRetryConfigurationService();
   }
}
