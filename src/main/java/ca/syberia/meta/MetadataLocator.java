package ca.syberia.meta;

/**
 * A service locator that provides the application's metadata and metadata sources.
 */
public interface MetadataLocator {

    UniversalMetadata getUniversalMetadata();

    /**
     * @return the metadata of the default metadata source.
     */
    GlobalMetadata getMetadata();

    void setMetadata(GlobalMetadata globalMeta);

    /**
     * @return the metadata source with the given id.
     * @throws NoMetadataSourceException if there is no source with that id
     */
    MetadataSource getMetadataSource(String id) throws NoMetadataSourceException;

    /**
     * @throws NoMetadataSourceException if there is no default source
     */
    MetadataSource getDefaultMetadataSource() throws NoMetadataSourceException;

    boolean isMetadataSourceAvailable();
}
