package ca.syberia.cfg;

/**
 * Raised when an owner cannot persist committed configuration. It carries a message only.
 */
public class CommitException extends Exception {

    public CommitException(String message) {
        super(message);
    }

}
