package ca.syberia.store.exception;

/**
 * Thrown by a store used while it is paused, for example during a merge or resize.
 */
public class PausedStoreException extends StoreException
{
	public PausedStoreException()
	{
		super("Store is paused.");
	}

	public PausedStoreException(String message)
	{
		super(message);
	}
}
