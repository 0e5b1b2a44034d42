package ca.syberia.servlet.playback;

/**
*	Selection of data not valid for user
*/
public class InvalidDataSelectionException extends Exception {
	/**
	 * The no-argument form leaves the message null.
	 */
	public InvalidDataSelectionException() {}
	public InvalidDataSelectionException( String message ) {
		super( message );
	}
}
