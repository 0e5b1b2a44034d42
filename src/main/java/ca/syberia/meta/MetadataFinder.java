package ca.syberia.meta;

import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.GlobalServiceLocator;

/**
 * Facilitates finding the application's metadata through the global service locator, which must
 * be a MetadataLocator.
 */
public class MetadataFinder {

    private MetadataFinder() {
    }

    /**
     * @return the global service locator as a MetadataLocator.
     * @throws ClassCastException if the locator is not a MetadataLocator
     */
    public static MetadataLocator getLocator() {
        return (MetadataLocator) GlobalServiceLocator.getServiceLocator();
    }

    /**
     * @return the metadata of the default metadata source.
     */
    public static GlobalMetadata getGlobal() {
        return getLocator().getMetadata();
    }

    /**
     * @return the metadata of every metadata source.
     */
    public static UniversalMetadata getUniversal() {
        return getLocator().getUniversalMetadata();
    }

    /**
     * @return the metadata of this instrument.
     */
    public static InstrumentMetadata getDefaultInstrumentMetadata() {
        return getGlobal().getInstrumentMetadata(MyInstrumentId.get());
    }
}
