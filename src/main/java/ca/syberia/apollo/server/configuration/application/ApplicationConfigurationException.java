/*
 * Checked exception raised when committing the application configuration fails, carrying the
 * underlying CommitException as its cause.
 */
package ca.syberia.apollo.server.configuration.application;

public class ApplicationConfigurationException extends Exception {

    public ApplicationConfigurationException(String message) {
        super(message);
    }

    public ApplicationConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
