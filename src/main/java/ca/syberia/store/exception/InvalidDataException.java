package ca.syberia.store.exception;

import java.io.IOException;

/**
 * Thrown when bytes read from a store file are not what the format requires there. It is an
 * IOException, so the readers that declare only IOException pass it on.
 */
public class InvalidDataException extends IOException
{
	public InvalidDataException(String message)
	{
		super(message);
	}

	/**
	 * @param expected what should have been read
	 * @param found what was read
	 */
	public InvalidDataException(String expected, String found)
	{
		super("Expected '" + expected + "' but read '" + found + "'");
	}
}
