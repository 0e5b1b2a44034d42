package ca.syberia.cfg;

/**
 * A proposed change was rejected: a value was not valid or the configuration would not be
 * consistent.
 */
public class ProposeException extends ConfigurationException {

    public ProposeException(String message, Throwable cause) {
        super(message, cause);
    }
}
