package ca.syberia.meta;

/**
 * There is no metadata source to read metadata from.
 */
public class NoMetadataSourceException extends MetadataException {

    /**
     * @param sourceId the id of the missing source
     */
    public NoMetadataSourceException(String sourceId) {
        super("No metadata source " + sourceId);
    }

    public NoMetadataSourceException(Throwable cause) {
        super("No metadata source", cause);
    }
}
