/*
 * Checked exception for data-retrieval failures, built with a message, an underlying cause, both,
 * or neither.
 */
package ca.syberia.apollo.core.store.retrieval;

public class RetrievalException extends Exception {

	public RetrievalException() {
		super();
	}

	public RetrievalException(String message) {
		super(message);
	}

	public RetrievalException(Throwable cause) {
		super(cause);
	}

	public RetrievalException(String message, Throwable cause) {
		super(message, cause);
	}
}
