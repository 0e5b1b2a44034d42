package ca.syberia.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the answers of a query about the metadata, by key, for as long as the metadata does not
 * change. A change of the metadata's modification time drops every answer kept. Null answers are
 * kept too. With no metadata every answer is null.
 * @param <Q> the query
 * @param <K> the key asked about
 * @param <V> the answer
 */
public class GenericMetadataResultCache<Q extends GenericMetadataQuery<K, V>, K, V> {

    private final MetadataCache m_metadata;
    private final Q m_query;
    private final Map<K, V> m_results = new HashMap<K, V>();
    /** The modification time of the metadata when the answers kept were asked for. */
    private long m_modificationTime = Long.MIN_VALUE;

    public GenericMetadataResultCache(MetadataCache metadata, Q query) {
        m_metadata = metadata;
        m_query = query;
    }

    /**
     * @return the answer of the query for the key, asked of the metadata if it has not been
     *   since the metadata last changed.
     */
    public synchronized V get(K key) {
        if (m_metadata == null) {
            return null;
        }
        long modificationTime = m_metadata.getModificationTime();
        if (modificationTime != m_modificationTime) {
            m_results.clear();
            m_modificationTime = modificationTime;
        }
        if (m_results.containsKey(key)) {
            return m_results.get(key);
        }
        V result = m_query.get(m_metadata, key);
        m_results.put(key, result);
        return result;
    }
}
