package ca.syberia.cfg;

/**
 * A change passed its checks but could not be made the running configuration.
 */
public class AcceptException extends ConfigurationException {

    public AcceptException(String message, Throwable cause) {
        super(message, cause);
    }
}
