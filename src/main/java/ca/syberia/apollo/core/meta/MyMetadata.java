package ca.syberia.apollo.core.meta;

import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;

/**
 * Static access to the default instrument metadata.
 */
public class MyMetadata {

    /**
     * Not instantiable; access is only through get().
     */
    private MyMetadata() {
    }

    /**
     * Returns the default instrument metadata.
     */
    @Deprecated
    public static InstrumentMetadata get() {
        // Delegates to MetadataFinder on every call.
        return MetadataFinder.getDefaultInstrumentMetadata();
    }

}
