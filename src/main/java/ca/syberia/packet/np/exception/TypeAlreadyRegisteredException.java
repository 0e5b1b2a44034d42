package ca.syberia.packet.np.exception;

/**
 * Thrown when a loader is registered for a type that already has one.
 */
public class TypeAlreadyRegisteredException
	extends NPException
{
	public TypeAlreadyRegisteredException(String type)
	{
		super("Object type '" + type + "' already registered with factory!");
	}
}
