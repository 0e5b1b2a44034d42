/*
 * Holds one metadata source fixed at construction. getMetadataSource returns it or throws
 * NoMetadataSourceException when it is null, and isMetadataSourceAvailable gives the same null
 * check.
 */
package ca.syberia.meta.source;

import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;

/**
 * Always gives the source it was made with.
 */
public class SimpleMetadataSourceGetter implements MetadataSourceGetter {

    private final MetadataSource m_source;

    public SimpleMetadataSourceGetter(MetadataSource source) {
        m_source = source;
    }

    public MetadataSource getMetadataSource() throws NoMetadataSourceException {
        // The constructor accepts null, so a missing source shows up here on every call.
        if (m_source == null) {
            throw new NoMetadataSourceException("null");
        }
        return m_source;
    }

    public boolean isMetadataSourceAvailable() {
        return m_source != null;
    }
}
