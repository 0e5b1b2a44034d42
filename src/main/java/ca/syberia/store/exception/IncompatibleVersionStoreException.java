package ca.syberia.store.exception;

/**
 * Thrown when a store file holds a format version this code cannot read. It is a kind of
 * corruption, as far as the reader can tell.
 */
public class IncompatibleVersionStoreException extends CorruptedStoreException
{
	/**
	 * @param version the version found, as text; it is quoted into the message.
	 */
	public IncompatibleVersionStoreException(String version)
	{
		super("Incompatible store version: " + version);
	}
}
