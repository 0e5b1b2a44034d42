/*
 * Supplies the application's default store as a metadata source, turning a missing store into
 * NoMetadataSourceException so that callers only handle that one exception type.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;
import ca.syberia.meta.source.MetadataSourceGetter;
import ca.syberia.store.exception.NoStoreException;

/**
 * limited to the application store 
 *
 */
public class DefaultStoreMetadataSourceGetter implements MetadataSourceGetter {


	public MetadataSource getMetadataSource() throws NoMetadataSourceException {
		MetadataSource source = null;
		try {
			source = DefaultStoreFinder.get();
		} catch (NoStoreException e) {
			// The store exception is passed on as the cause, so its detail survives the
			// translation.
			throw new NoMetadataSourceException(e);
		}
		return source;
	}

	public boolean isMetadataSourceAvailable() {
		return DefaultStoreFinder.defaultStoreExists();
	}
	
}
