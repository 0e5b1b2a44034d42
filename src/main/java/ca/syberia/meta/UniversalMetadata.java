package ca.syberia.meta;

/**
 * The metadata of every metadata source that the application knows, by source id.
 */
public interface UniversalMetadata {

    /**
     * @return the metadata of all instruments of the source with the given id.
     */
    GlobalMetadata getAllMetadata(String sourceId);
}
