package ca.syberia.cfg;

/**
 * Raised when an owner cannot persist committed configuration. It carries a message and, when the
 * failure came from elsewhere, its cause.
 */
public class CommitException extends Exception {

    public CommitException(String message) {
        super(message);
    }

    public CommitException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A failure committing the resource named by resourceLabel; the text reads "label: message".
     */
    public CommitException(String resourceLabel, String message, Throwable cause) {
        super(resourceLabel + ": " + message, cause);
    }

}
