/*
 * Exposes get and set access to an HTTP retry count and a retry interval in milliseconds.
 */
package ca.syberia.apollo.workstation.application;

public interface HttpRetryConfigurationService
{
   int getNumHttpRetries();

   void setNumHttpRetries(int numHttpRetries);

   int getHttpRetryIntervalMillis();

   void setHttpRetryIntervalMillis(int httpRetryIntervalMillis);
}
