package ca.syberia.servlet.playback;

/**
 * Playback settings that cannot be streamed. The message is sent to the client as the error text.
 */
public class PlaybackException extends Exception
{
	public PlaybackException( String message )
	{
		super( message );
	}
}
