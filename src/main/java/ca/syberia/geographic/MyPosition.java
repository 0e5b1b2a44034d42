package ca.syberia.geographic;

import ca.syberia.util.GlobalServiceLocator;

/**
 * Provides the position of this instrument from the global service locator.
 */
public class MyPosition
{
    public static Position get()
    {
        // Throws ClassCastException if the global locator is not a PositionLocator.
        return ((PositionLocator) GlobalServiceLocator.getServiceLocator()).getPosition();
    }
}
