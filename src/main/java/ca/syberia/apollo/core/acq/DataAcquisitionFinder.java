package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.util.GlobalServiceLocator;

public class DataAcquisitionFinder {
	

	private DataAcquisitionFinder() {
	}
	
	/**
	 * 
	 * @return the data acquisition of the global service locator, which must be an
	 * 	AcquisitionLocator
	 * @see AcquisitionLocator
	 */
	public static DataAcquisition get() {
		// Both lookups cast the global service locator to AcquisitionLocator; any other locator
		// type causes a ClassCastException.
		return ((AcquisitionLocator) GlobalServiceLocator.getServiceLocator())
            .getDataAcquisition();
	}
    public static DataMonitor getDataMonitor()
    {
        return ((AcquisitionLocator) GlobalServiceLocator.getServiceLocator())
                .getDataMonitor();
    }
	
	
}
