package ca.syberia.meta.source;

import ca.syberia.meta.MetadataFinder;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.NoMetadataSourceException;

/**
 * Gives the default metadata source of the MetadataLocator, looked up at each call so that it
 * may be made before the locator is set.
 */
public class DefaultMetadataSourceGetter implements MetadataSourceGetter {

    public MetadataSource getMetadataSource() throws NoMetadataSourceException {
        MetadataLocator locator = MetadataFinder.getLocator();
        if (locator == null) {
            throw new NoMetadataSourceException("default");
        }
        return locator.getDefaultMetadataSource();
    }

    public boolean isMetadataSourceAvailable() {
        MetadataLocator locator = MetadataFinder.getLocator();
        return locator != null && locator.isMetadataSourceAvailable();
    }
}
