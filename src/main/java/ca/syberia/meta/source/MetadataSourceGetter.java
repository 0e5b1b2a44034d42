package ca.syberia.meta.source;

import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;

/**
 * Gives the metadata source to read from at the time of the call.
 */
public interface MetadataSourceGetter {

    /**
     * @throws NoMetadataSourceException if there is no source now
     */
    MetadataSource getMetadataSource() throws NoMetadataSourceException;

    boolean isMetadataSourceAvailable();
}
