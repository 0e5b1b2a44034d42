/*
 * Checked exception with a no-argument constructor and a message constructor, both delegating
 * directly to Exception.
 */
package ca.syberia.servlet.playback;

public class NoDataException extends Exception
{
	public NoDataException( )
	{
		super();
	}

	public NoDataException( String message )
	{
		super( message );
	}

}
