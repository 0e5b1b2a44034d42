package ca.syberia.apollo.retrieval.store.retrieval;

/**
 * Exception indicating that no data could be found for the given parameters.
 */
public class NoDataException extends Exception {

    /**
     * Use when no message is needed; getMessage then returns null.
     */
    public NoDataException() {
    }

    public NoDataException(String message) {
        super(message);
    }
}
