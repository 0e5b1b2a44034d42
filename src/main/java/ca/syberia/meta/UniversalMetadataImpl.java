package ca.syberia.meta;

import ca.syberia.meta.source.MetadataSourceGetter;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of every metadata source, each made on first use. A source is found by its id
 * through the MetadataLocator each time its metadata reads it, so a source that is replaced under
 * the same id is followed.
 */
public class UniversalMetadataImpl implements UniversalMetadata {

    private final Map<String, GlobalMetadata> m_metadata = new HashMap<String, GlobalMetadata>();

    public synchronized GlobalMetadata getAllMetadata(String sourceId) {
        GlobalMetadata metadata = m_metadata.get(sourceId);
        if (metadata == null) {
            metadata = new GlobalMetadataImpl(new LocatedMetadataSourceGetter(sourceId));
            m_metadata.put(sourceId, metadata);
        }
        return metadata;
    }

    /**
     * Gets the source with an id from the MetadataLocator.
     */
    private static class LocatedMetadataSourceGetter implements MetadataSourceGetter {

        private final String m_sourceId;

        LocatedMetadataSourceGetter(String sourceId) {
            m_sourceId = sourceId;
        }

        public MetadataSource getMetadataSource() throws NoMetadataSourceException {
            MetadataLocator locator = MetadataFinder.getLocator();
            if (locator == null) {
                throw new NoMetadataSourceException(m_sourceId);
            }
            return locator.getMetadataSource(m_sourceId);
        }

        public boolean isMetadataSourceAvailable() {
            try {
                return getMetadataSource() != null;
            } catch (NoMetadataSourceException e) {
                return false;
            }
        }
    }
}
