package ca.syberia.store.exception;

/**
 * Thrown by a store used after it was closed.
 */
public class ClosedStoreException extends StoreException
{
	public ClosedStoreException()
	{
		super("Store is closed.");
	}

	public ClosedStoreException(String message)
	{
		super(message);
	}
}
