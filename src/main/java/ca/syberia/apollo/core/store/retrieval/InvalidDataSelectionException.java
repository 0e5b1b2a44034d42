/*
 * A checked exception that signals an invalid data selection and may carry an optional message.
 */
package ca.syberia.apollo.core.store.retrieval;

public class InvalidDataSelectionException extends Exception {
	public InvalidDataSelectionException() {
		super();
	}

	public InvalidDataSelectionException(String message) {
		super(message);
	}
}
