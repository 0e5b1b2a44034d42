/*
 * Validates a network specification expression as a single destination IP address. It returns the
 * validator's message on failure and an empty string otherwise, and the syntax and full checks are
 * the same.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.DestinationIpAddressValidator;

public class DefaultNetworkStoreSpecExpressionEvaluator implements StoreSpecificationValidator {

	public String isValidSyntax(String expression) {
		return isValidExpression(expression);
	}

	public String isFullyValid(String expression) {
		return isValidExpression(expression);
	}
	
	public static String isValidExpression(String expression) {
		try {
			new DestinationIpAddressValidator().isValid(expression);
			return "";
		} catch (ValidationException ex) {
			return ex.getMessage();
		}	
	}

}
