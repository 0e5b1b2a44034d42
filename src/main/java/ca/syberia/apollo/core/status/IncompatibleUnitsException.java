package ca.syberia.apollo.core.status;

/**
 * The IncompatibleUnitsException should be thrown when a conversion is
 * attempted between units that cannot be converted.
 */
public class IncompatibleUnitsException extends Exception {

	/**
	 * Constructs a new instance with no detail message.
	 */
	public IncompatibleUnitsException() {
		// Checked exception, so every conversion caller must catch or declare it; callers here
		// catch it and keep their previous display text.
		super();
	}
	
	/**
	 * Constructs a new instance with the given detail message.
	 * @param message
	 */
	public IncompatibleUnitsException(String message) {
		super(message);
	}
	
	/**
	 * Constructs a new instance with the given cause.
	 * @param cause
	 */
	public IncompatibleUnitsException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new instance with the given detail message and cause.
	 * @param message
	 * @param cause
	 */
	public IncompatibleUnitsException(String message, Throwable cause) {
		super(message, cause);
	}
}
