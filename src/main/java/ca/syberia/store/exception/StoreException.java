package ca.syberia.store.exception;

/**
 * Base of the store's exceptions: a store that cannot answer a request (closed, paused,
 * reindexing, no store at all) throws one of these. They are unchecked: callers catch them where
 * they can do something about it, and methods may still declare them as documentation.
 */
public class StoreException extends RuntimeException
{
	public StoreException()
	{
		super();
	}

	public StoreException(String message)
	{
		super(message);
	}

	public StoreException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public StoreException(Throwable cause)
	{
		super(cause);
	}
}
