/*
 * Validates network store expressions of the form host or host:port, returning an empty string
 * when valid or an error message otherwise. The host must pass the resolvable host name check. The
 * port is checked only when the host is fine and a colon is present, which makes the port
 * optional.
 */
package ca.syberia.apollo.workstation.store.registry;

import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.ResolvableHostNameValidator;

import java.net.UnknownHostException;

public class DefaultNetworkStoreSpecExpressionEvaluator implements StoreSpecificationValidator
{
	private static final int PORT_MIN_VALUE = 0;
	private static final int PORT_MAX_VALUE =  65535;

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
		// With a limit of 2, "host:80:x" splits into "host" and "80:x", so the extra colon ends up
		// in the port and fails the number parse.
		String[] parts = expression.trim().split(":", 2);

         String message="";

         try
         {
        	 ResolvableHostNameValidator.check(parts[0]);
         }
         catch(ValidationException ve)
         {
             // An unresolvable host gets an "Unknown host: " prefix, and other validation failures
             // pass their message through unchanged.
             if(ve.getCause() instanceof UnknownHostException)
             {
                 message = "Unknown host: " + ve.getMessage();
             }
             else
             {
                 message = ve.getMessage();
             }
         }

         if (message.length() == 0 && parts.length == 2)
		 {
			return isValidPortNumberString(parts[1]);
		 }

		 return message;
	}

	/**
	 * Accepts decimal integers from 0 to 65535 inclusive, so "0" and "65535" are valid while
	 * "65536", "-1" and " 80" are rejected. The string is not trimmed here, so callers must trim
	 * it first.
	 */
	public static String isValidPortNumberString(String portNumberString)
	{
		String message = "";
		String invalidPortNumber = ("Invalid port number '" + portNumberString + "'.  An IP address' port must be an integer between 0 and 65535");
		try
		{
			int portNumber = Integer.parseInt(portNumberString, 10);
			if (portNumber < PORT_MIN_VALUE || portNumber > PORT_MAX_VALUE)
			{
				message = invalidPortNumber;
			}
		}
		catch (NumberFormatException nfe)
		{
			message = invalidPortNumber;
		}
		return message;
	}
}
