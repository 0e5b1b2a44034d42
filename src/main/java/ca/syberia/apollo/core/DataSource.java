package ca.syberia.apollo.core;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.InstrumentIdLocator;
import ca.syberia.util.GlobalServiceLocator;

/**
 ***************************************************************************
 *  Data source is an id that indicates a source of channel data.
 *  It is the instrument id of the local apollo instance.
 ***************************************************************************
 */
public class DataSource
{

    private DataSource()
    {
        super();
    }

    public static InstrumentId get()
    {
        // Looked up on every call. Fails with ClassCastException if the global locator is not an
        // InstrumentIdLocator.
        return ((InstrumentIdLocator)GlobalServiceLocator.getServiceLocator()).getInstrumentId();
    }
}
