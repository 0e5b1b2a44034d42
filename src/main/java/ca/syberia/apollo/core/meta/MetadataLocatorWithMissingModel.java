/*
 * Hands out metadata sources by id. Each is wrapped in a MetadataSourceWithMissingModel and cached
 * until the store registry returns a different retrieval store for that id. The default source is
 * built lazily from a getter over the application's default store. Global metadata can be replaced
 * at any time, while universal metadata is fixed at construction; the volatile fields let other
 * threads see replacements.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;
import ca.syberia.meta.UniversalMetadata;
import ca.syberia.meta.UniversalMetadataImpl;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.store.exception.NoStoreException;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata locator whose sources handle instruments that have no metadata model.
 *
 */
public class MetadataLocatorWithMissingModel implements MetadataLocator {

	private final Map<String, MetadataSourceWithMissingModel> m_metadataSources = new HashMap<>();
	private final UniversalMetadata m_universalMetadata;

	private volatile GlobalMetadata m_globalMetadata;

	private volatile MetadataSourceWithMissingModel m_defaultMetadataSource;

	public MetadataLocatorWithMissingModel() {
		this(new UpdatableGlobalMetadata(), new UniversalMetadataImpl());
	}

	public MetadataLocatorWithMissingModel(GlobalMetadata global,
			UniversalMetadata universal) {
		m_globalMetadata = global;
		m_universalMetadata = universal;
	}

	public UniversalMetadata getUniversalMetadata() {
		return m_universalMetadata;
	}

	public MetadataSource getMetadataSource(String id)
			throws NoMetadataSourceException {

		// Resolved before taking the lock, so the registry call runs without holding this object's
		// monitor; only the cache lookup and update are synchronized.
		MetadataSource retrievalStore = getRetrievalStore(id);

		synchronized (this) {
			MetadataSourceWithMissingModel source = m_metadataSources.get(id);
			// This is an identity comparison: if id "x" was cached over store S1 and the registry
			// now returns S2, a new wrapper replaces the old entry.
			if (source == null || source.getSource() != retrievalStore) {
				// need new getter or have old / other store.
				source = new MetadataSourceWithMissingModel(
						new SimpleMetadataSourceGetter(retrievalStore));
				m_metadataSources.put(id, source);
			}
			return source;
		}
	}

	private MetadataSource getRetrievalStore(String id) throws NoMetadataSourceException {
		try {
			return StoreRegistryFinder.get().getRetrievalStore(id);
		} catch (NoStoreException e) {
			// Only the id is carried; the store exception is not chained.
			throw new NoMetadataSourceException(id);
		}
	}

	public MetadataSource getDefaultMetadataSource()
			throws NoMetadataSourceException {
		synchronized (this) {
			if (m_defaultMetadataSource == null) {
				m_defaultMetadataSource = new MetadataSourceWithMissingModel(
						new DefaultStoreMetadataSourceGetter());
			}
		}
		return m_defaultMetadataSource;
	}

	public boolean isMetadataSourceAvailable() {
		return StoreRegistryFinder.get().defaultStoreExists();
	}

	public GlobalMetadata getMetadata() {
		return m_globalMetadata;
	}

	public void setMetadata(GlobalMetadata globalMeta) {
		m_globalMetadata = globalMeta;
	}

}
