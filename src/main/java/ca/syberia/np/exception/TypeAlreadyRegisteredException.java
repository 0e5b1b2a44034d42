/*
 * An unchecked error whose message names the object type and reports it as already registered with
 * a factory.
 */
package ca.syberia.np.exception;

public class TypeAlreadyRegisteredException
	extends NPException
{
	public TypeAlreadyRegisteredException(String type)
	{
		super("Object type '" + type + "' already registered with factory!");
	}
}
