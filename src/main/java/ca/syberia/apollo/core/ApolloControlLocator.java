/*
 * ApolloRunState casts the global service locator to this type to reach the ApolloControl.
 */
package ca.syberia.apollo.core;

public interface ApolloControlLocator {

	ApolloControl getApolloControl();
	
}
