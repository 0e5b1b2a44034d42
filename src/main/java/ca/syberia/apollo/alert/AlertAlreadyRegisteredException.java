package ca.syberia.apollo.alert;

import ca.syberia.np.exception.NPException;

/*
 * Thrown when a class of some alert type is already registered with the AlertFactory.
 */
@SuppressWarnings("serial")
public class AlertAlreadyRegisteredException extends NPException
{

	/**
	 * The type string is embedded verbatim in the message, so null prints as "null".
	 */
	public AlertAlreadyRegisteredException( String alertTypeStr )
	{
		super( "Alert type '" + alertTypeStr + "' already registered with factory!" );
	}
	
}
