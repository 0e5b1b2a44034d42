package ca.syberia.store.exception;

/**
 * Thrown by a store asked for data while it is being reindexed.
 */
public class ReindexingStoreException extends StoreException
{
	public ReindexingStoreException()
	{
		super("Store is being reindexed.");
	}

	public ReindexingStoreException(String message)
	{
		super(message);
	}
}
