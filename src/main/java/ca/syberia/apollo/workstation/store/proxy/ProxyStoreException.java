/*
 * Store exception that optionally carries an HTTP-style status code; constructors without a status
 * code set it to -1.
 */
package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.store.exception.StoreException;

public class ProxyStoreException extends StoreException {

    private static final String DEFAULT_MESSAGE = "Unable to get information from the Store (StatusCode=";

    private final int m_statusCode;

    public ProxyStoreException(int statusCode, String message)
    {
        // For example, code 404 with message "Not found" gives the prefix followed by "404 Not
        // found)".
        super(DEFAULT_MESSAGE + statusCode + " " + message + ")");
        m_statusCode = statusCode;
    }

    public ProxyStoreException(String message, Throwable cause)
    {
        super(message, cause);
        // -1 marks that no status code was supplied.
        m_statusCode = -1;
    }


    public ProxyStoreException(String message)
    {
        super(message);
        m_statusCode = -1;
    }

    public final int getStatusCode()
    {
        return m_statusCode;
    }
}
