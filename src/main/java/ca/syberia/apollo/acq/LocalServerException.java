/*
 * Checked exception that fillGap in GapRequestQueue catches in order to drop a gap request without
 * retrying it.
 */
package ca.syberia.apollo.acq;

public class LocalServerException extends Exception {
    public LocalServerException() {
    }

    public LocalServerException(String message) {
        super(message);
    }

    public LocalServerException(Throwable cause) {
        super(cause);
    }

    public LocalServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
