/*
 * Store exception for a remote store that answered 503 (busy); the no-argument constructor
 * supplies a default message.
 */
package ca.syberia.apollo.server.store.proxy;

import ca.syberia.store.exception.StoreException;

public class StoreBusyException extends StoreException {

	private static final String DEFAULT_MESSAGE = "Unable to get information from the store because the remote instrument is busy";

	public StoreBusyException() {
		this(DEFAULT_MESSAGE);
	}

	public StoreBusyException(String message) {
		super(message);
	}

	public StoreBusyException(String message, Throwable t) {
		super(message, t);

	}

}
