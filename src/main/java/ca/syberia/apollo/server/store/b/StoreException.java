/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package ca.syberia.apollo.server.store.b;

public class StoreException extends Exception {

  public StoreException(String message) {
    super(message);
  }

  public StoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
