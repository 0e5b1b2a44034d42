/*
 * An unchecked error whose message names the object type that was received but not recognised.
 */
package ca.syberia.np.exception;

public class UnknownObjectTypeException
	extends NPException
{
	public UnknownObjectTypeException(String type)
	{
		super("Recieved unknown object type: " + type);
	}
}
