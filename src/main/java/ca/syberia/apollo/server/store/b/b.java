package ca.syberia.apollo.server.store.b;

/**
 * A checked exception for a project run that cannot be started, queried or completed, so the
 * callers of the run scheduling must catch or declare it.
 */
public class b extends Exception {

  public b(String message) {
    super(message);
  }

  public b(String message, Throwable cause) {
    super(message, cause);
  }
}
