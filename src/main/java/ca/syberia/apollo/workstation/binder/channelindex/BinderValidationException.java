/*
 * Checked exception built from a message and, optionally, a cause; WebBinderValidator throws it
 * whenever binder settings cannot be validated.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

public class BinderValidationException extends Exception {
    public BinderValidationException(String message) {
        super(message);
    }

    public BinderValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
