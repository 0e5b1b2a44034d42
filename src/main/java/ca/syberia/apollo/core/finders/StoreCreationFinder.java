package ca.syberia.apollo.core.finders;

import ca.syberia.apollo.core.configuration.registry.AcquisitionResourceRegistry;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.MyInstrumentId;

/**
 * A convenient way to get a StoreCreationResourceOwner for the current instrument
 */
public class StoreCreationFinder
{
    /**
     * Get the StoreCreationResourceOwner
     * @return StoreCreationResourceOwner
     */
    public static StoreCreationResourceOwner get()
    {
        // The resource registry for this instrument's id must be an AcquisitionResourceRegistry;
        // any other type makes the cast throw ClassCastException.
        return ((AcquisitionResourceRegistry) ConfigServiceFinder.get().getResourceRegistry(MyInstrumentId.get())).getStoreCreationResourceOwner();
    }
}
