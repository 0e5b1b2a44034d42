/*
 * A service locator interface that adds store acquisition and store availability monitor lookups
 * to AcquisitionLocator.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.apollo.core.acq.AcquisitionLocator;

/**
 * Locates StoreAcquisition and StoreAvailabilityMonitor services.
 */
public interface StoreAcquisitionLocator extends AcquisitionLocator
{
    public StoreAcquisition getStoreAcquisition();
    
    public StoreAvailabilityMonitor getStoreAvailabilityMonitor();
}
