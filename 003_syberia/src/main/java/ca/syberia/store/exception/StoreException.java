package ca.syberia.store.exception;

/**
 * Base of the store's checked exceptions: a store that cannot answer a request throws one of
 * these, so callers must catch or declare it.
 */
public class StoreException extends Exception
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
