/*
 * Unchecked error for a read that returns no bytes, or that wraps an IOException from the byte
 * source.
 */
package ca.syberia.apollo.core.binex;

public class ByteSourceException extends RuntimeException
{
	ByteSourceException( String message ){super(message);}
	ByteSourceException( Throwable e ) { super( e ); }
}
