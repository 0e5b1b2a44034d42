/*
 * Checked exception that carries an optional message and cause and signals that an Alert could not
 * be constructed; every constructor simply forwards to Exception.
 */
package ca.syberia.apollo.core.alert;

/**
 * Thrown when unable to construct an Alert.
 *
 */
public class UnknownAlertException extends Exception {
    public UnknownAlertException() {
        super();
    }

    public UnknownAlertException(String message) {
        super(message);
    }

    public UnknownAlertException(Throwable cause) {
        super(cause);
    }

    public UnknownAlertException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
