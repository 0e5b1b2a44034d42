/*
 * A checked exception type for an expired shared key, whose four constructors pass any message and
 * cause straight to Exception.
 */
package ca.syberia.web.security;

public class SharedKeyExpiredException extends Exception {

    public SharedKeyExpiredException( String msg ) {
        super(msg);
    }

    public SharedKeyExpiredException() {
        super();
    }

    public SharedKeyExpiredException( String msg, Throwable t ) {
        super(msg, t);
    }

    public SharedKeyExpiredException( Throwable t ) {
        super(t);
    }

}
