package ca.syberia.meta;

/**
 * A question asked of metadata about a key, whose answer a GenericMetadataResultCache keeps.
 * @param <K> the key asked about
 * @param <V> the answer
 */
public interface GenericMetadataQuery<K, V> {

    /**
     * @return the answer for the key, or null if the metadata has none.
     */
    V get(MetadataCache meta, K key);
}
