/*
 * Checks and parses discovery expressions of the form multicast-address:port. parseExpression
 * throws IllegalArgumentException with a readable message. isValidExpression turns that exception
 * into a returned message, or an empty string on success, and both interface methods apply the
 * same full check.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;

public class DefaultDiscoveryStoreSpecExpressionEvaluator implements StoreSpecificationValidator {

	public String isValidSyntax(String expression) {
		return isValidExpression(expression);
	}

	public String isFullyValid(String expression) {
		return isValidExpression(expression);
	}

	public static String isValidExpression(String expression) {
		try {
			parseExpression(expression);
			return "";
		} catch (IllegalArgumentException ex) {
			return ex.getMessage();
		}
	}

	static Object[] parseExpression(String expression) {
		// String.split drops trailing empty parts, so an expression with no colon, one ending in a
		// colon, or one with two colons all fail the two-part check.
		String parts[] = expression.split(":");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Store specification " +
				"expression " + expression + " is not of the form " +
				"<IP Address>:<port>");
		}
		
		Object[] values = new Object[2];
		// Only the address is trimmed here; the port is trimmed inside validatePort, so a port
		// with spaces around it still parses.
		values[0] = parts[0].trim();
		validateIpAddress((String)values[0]);
		values[1] = validatePort(parts[1]);
		
		return values;
	}
	
	private static void validateIpAddress(String ipAddress) {
		try {
			new MulticastIpAddressValidator().isValid(ipAddress);
		} catch (ValidationException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}
	
	private static Integer validatePort(String portString) {
		try {
			// The range check is inclusive: 1 and 65535 pass, 0 and 65536 throw, and a non-numeric
			// value such as abc gets the not-valid message.
			Integer port = new Integer(portString.trim());
			if (port.intValue() < PORT_MIN_VALUE ||
				port.intValue() > PORT_MAX_VALUE) {
				throw new IllegalArgumentException("Store specification port " + portString +
					" is outside the range [" + PORT_MIN_VALUE + "," + PORT_MAX_VALUE + "]");
			}
			return port;
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Store specification port " + portString +
				" is not valid");
		}
	}

	private static final int PORT_MIN_VALUE = 1;
	private static final int PORT_MAX_VALUE = 65535;

}
