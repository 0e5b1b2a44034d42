/*
 * Validates discovery store expressions of the form address:port, where the address must pass a
 * multicast IP check and the port uses the range check shared with the network evaluator.
 * parseExpression throws IllegalArgumentException on any failure, and isValidExpression turns that
 * into a message. An empty string means valid, and both interface methods delegate to
 * isValidExpression.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.apollo.workstation.util.Pair;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.MulticastIpAddressValidator;

public class DefaultDiscoveryStoreSpecExpressionEvaluator implements StoreSpecificationValidator
{

	public String isValidSyntax(String expression)
	{
        return isValidExpression(expression);
	}

	public String isFullyValid(String expression)
	{
        return isValidExpression(expression);
	}

	public static String isValidExpression(String expression)
	{
		try
		{
            parseExpression(expression);
            return "";
        }
        catch (IllegalArgumentException iae)
		{
			return iae.getMessage();
		}
	}

    static Pair<String, Integer> parseExpression(String expression)
    {
		// Splitting on every colon means "a:b:c" gives three tokens and "addr:" gives one, so both
		// fail the length check.
		String tokens[] = expression.split(":");
		if (tokens.length != 2)
		{
			throw new IllegalArgumentException("Store specification expression " + expression + " is not of the form <IP Address>:<port>");
		}

		String ipAddress  = tokens[0].trim();
        validateIpAddress(ipAddress);

		String portNumber = tokens[1].trim();
        String validationErrorMessage = DefaultNetworkStoreSpecExpressionEvaluator.isValidPortNumberString(portNumber);
        if (!validationErrorMessage.isEmpty())
        {
            throw new IllegalArgumentException(validationErrorMessage);
        }

        // This cannot throw, because the port string has already passed the integer parse.
        return new Pair<String, Integer>(ipAddress, Integer.valueOf(portNumber));
    }

    private static void validateIpAddress(String ipAddress)
    {
        try
        {
            MulticastIpAddressValidator.check(ipAddress);
        }
        catch (ValidationException ve)
        {
            // Wrapping lets parseExpression report every failure as a single exception type.
            throw new IllegalArgumentException(ve);
        }
    }
}
