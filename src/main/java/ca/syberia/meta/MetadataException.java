package ca.syberia.meta;

/**
 * Metadata could not be found or read.
 */
public class MetadataException extends Exception {

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
