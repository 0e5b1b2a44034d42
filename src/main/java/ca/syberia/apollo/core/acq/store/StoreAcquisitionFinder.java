package ca.syberia.apollo.core.acq.store;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Convenience class to get the StoreAcquisition instance.  Shorthand for:<br/>
 * <code>((StoreAcquisitionLocator) GlobalServiceLocator.getServiceLocator()).getStoreAcquisition()</code>
 */
public class StoreAcquisitionFinder
{
    private StoreAcquisitionFinder()
    {
    }

    /**
     * Throws ClassCastException if the global service locator is not a StoreAcquisitionLocator.
     */
    public static StoreAcquisition get()
    {
    	return ((StoreAcquisitionLocator) GlobalServiceLocator.getServiceLocator()).getStoreAcquisition();
    }
}
