package ca.syberia.field;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Provides the instrument id from the global service locator.
 */
public class MyInstrumentId
{
    public static InstrumentId get()
    {
        // Throws ClassCastException if the global locator is not an InstrumentIdLocator.
        return ((InstrumentIdLocator) GlobalServiceLocator.getServiceLocator()).getInstrumentId();
    }
}
