/*
 * Signals, as a StoreException, that a remote Store is too busy to answer; the no-argument
 * constructor supplies DEFAULT_MESSAGE, and the others pass a message and cause to StoreException.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.store.exception.StoreException;

/**
 * Indicates that a remote Store is busy.
 */
public class StoreBusyException extends StoreException
{
	private static final String DEFAULT_MESSAGE = "Unable to get information from the store because the remote instrument is busy"; 	
	
	public StoreBusyException()
	{
		this(DEFAULT_MESSAGE);
	}
	
	public StoreBusyException(String message)
	{
		super(message);
	}
	
	public StoreBusyException(String message, Throwable throwable)
	{
		super(message, throwable);
	}
}
