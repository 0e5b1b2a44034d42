package ca.syberia.apollo.server.store.proxy;

/**
 * This exception indicates problems parsing a web page that has been fetched. 
 *
 */
public class PageParsingException extends RuntimeException {

	/**
	 * Unchecked, so it passes through methods that declare only StoreException and IOException.
	 */
	public PageParsingException(String message) {
		super(message);
	}

	public PageParsingException(String message, Throwable t) {
		super(message, t);
	}

}
