/*
 * A checked exception for retrieval failures, whose four constructors pass any message and cause
 * on to Exception.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

public class RetrievalException extends Exception {

    public RetrievalException() {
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
