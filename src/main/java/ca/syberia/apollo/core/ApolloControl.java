/*
 * Single exit hook that ApolloRunState calls on a background thread for serverOff requests.
 */
package ca.syberia.apollo.core;

public interface ApolloControl
{
    void exitNoPowerDown();
}
