/*
 * Checked exception for an invalid data selection, with an optional message.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

public class InvalidDataSelectionException extends Exception {

	public InvalidDataSelectionException() {
		super();
	}

	public InvalidDataSelectionException(String message) {
		super(message);
	}

}
