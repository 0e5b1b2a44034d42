/*
 * Checked exception for discovery NC failures; the two-argument form keeps the underlying cause.
 */
package ca.syberia.apollo.core.discovery.nc;

public class DiscoveryNcException extends Exception
{

    public DiscoveryNcException(String message)
    {
        super(message);
    }


    public DiscoveryNcException(String message, Throwable throwable)
    {
        super(message, throwable);
    }


}
