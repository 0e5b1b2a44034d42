package ca.syberia.apollo.core.ui.jsptags;

/**
 * Interface for Object to optionally implement to display a message
 * at the top of a page.  This is usually reserved for error messages.
 * @see ca.syberia.apollo.core.ui.jsptags.MessageTag
 */
public interface Messenger {

	/**
	 * Null or blank means there is nothing to show.
	 */
	public String getMessage();
	
	/**
	 * Sets the message MessageTag will print.
	 */
	public void setMessage(String message);
	
}
