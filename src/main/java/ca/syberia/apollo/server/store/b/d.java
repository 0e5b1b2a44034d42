package ca.syberia.apollo.server.store.b;

/**
 * Thrown for a retrieval data format that is not known. It is unchecked, so a format read back
 * from a saved project fails the load without every caller declaring it.
 */
public class d extends RuntimeException {

  public d(String message) {
    super(message);
  }
}
