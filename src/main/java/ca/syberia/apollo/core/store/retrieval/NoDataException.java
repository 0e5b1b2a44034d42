/*
 * Checked exception, with an optional message, signalling that no data was found.
 */
package ca.syberia.apollo.core.store.retrieval;

public class NoDataException extends Exception {

	public NoDataException() {
		super();
	}

	public NoDataException(String string) {
		super(string);
	}
}
