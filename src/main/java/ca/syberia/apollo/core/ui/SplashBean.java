/*
 * Supplies the values a startup splash page reads: a title, image path and fixed message, whether
 * system startup has finished and its progress monitor, the page to forward to, and the store's
 * reindex state and monitor. The instrument-dependent strings come from the model number returned
 * by MyInstrumentId.get(). System status and the initial page come from the global service
 * locator, cast to the locator interface each needs. Each getter except getMessage reads current
 * state on every call, and the bean holds no other state.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.apollo.core.SystemStatus;
import ca.syberia.apollo.core.SystemStatusLocator;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.ProgressMonitor;
import ca.syberia.web.WebUtilLocator;

/**
 * This is a helper class to assist with the Carina/Taurus on startup. 
 */
public class SplashBean
{
    private final String m_message = "Starting, please wait...";
    
    public String getTitle()
    {
        // An unknown model gives an empty prefix, so the result is just " - Starting up...".
        return getInstrumentTitle() + " - Starting up...";
    }

    public boolean isSystemStartupComplete()
    {
        return !getSystemStatus().isSystemStarting();
    }

    public ProgressMonitor getStartupMonitor()
    {
        return getSystemStatus().getStartupMonitor();
    }

    public String getForwardToPage()
    {
        // The global service locator must implement WebUtilLocator, or this cast throws
        // ClassCastException.
        return ((WebUtilLocator)(GlobalServiceLocator.getServiceLocator())).getInitialPage();
    }

    // instrument model ids: 11 = Taurus, 14 = Carina, 15 = Cygnus
    public String getInstrumentName()
    {
        // Models 11, 14 and 15 are recognised, and any other model yields an empty string.
        // getImage and getInstrumentTitle switch on the same numbers, so a new model must be added
        // to all three methods.
        switch(MyInstrumentId.get().getModel())
        {
            case 11:
                return "Taurus";
                
            case 14:
            	return "Carina";
            	
            case 15:
            	return "Cygnus";
            
            default:
                return "";
        }
    }

    public String getImage()
    {
        // Returns a relative image path. An unrecognised model yields an empty string, not a
        // default image.
        switch(MyInstrumentId.get().getModel())
        {
            case 11:
                return "images/taurussymbol.png";
                
            case 14:
            	return "images/carinasymbol.png";
            
            case 15:
            	return "images/cygnussymbol.png";
            
            default:
                return "";
        }
    }

    private String getInstrumentTitle()
    {
        switch(MyInstrumentId.get().getModel())
        {
            case 11:
                return "Taurus Digital Seismograph";
                
            case 14:
            	return "Carina Hub Satellite Transceiver";
            
            case 15:
            	return "Cygnus Remote Satellite Transceiver";
            
            default:
                return "";
        }
    }

    public String getMessage()
    {
        return m_message;
    }

    
    /**
     * Is the store reindexing?
     * @return true if the store exists and is reindexing.
     */
    public boolean isStoreReindexing()
    {
        // Because && short-circuits, the reindexing check runs only once the store is known to
        // exist.
        return StoreExists.is() && StoreReindexing.is();
    }

    public ProgressMonitor getReindexMonitor()
    {
        // Unlike isStoreReindexing, this does not check first that the store exists.
        return DefaultStoreFinder.get().getReindexMonitor();
    }


    // PRIVATE HELPER FUNCTIONS

    private SystemStatus getSystemStatus()
    {
        // As in getForwardToPage, the global locator must also implement SystemStatusLocator for
        // this cast to succeed.
        return ((SystemStatusLocator)(GlobalServiceLocator.getServiceLocator())).getSystemStatus();
    }

}
