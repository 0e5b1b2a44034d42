/*
 * Unchecked exception that carries a message and, optionally, a cause.
 */
package ca.syberia.apollo.workstation.store.proxy;

public class PageParsingException extends RuntimeException {

    public PageParsingException(String message)
    {
        super(message);
    }

    public PageParsingException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
