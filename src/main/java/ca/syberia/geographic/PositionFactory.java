package ca.syberia.geographic;

import java.text.ParseException;

/**
 * Parses positions from text.
 */
public class PositionFactory
{
    private static final PositionFactory INSTANCE = new PositionFactory();

    private PositionFactory()
    {
    }

    public static PositionFactory get()
    {
        return INSTANCE;
    }

    /**
     * Parses decimal degree location text followed by an altitude or depth, ex:
     * "-53, 32 10", "N 32, E 21 5km".
     *
     * @param units the units of the last number.
     * @exception ParseException if the text is not a location.
     */
    public Position parseLocationWithAltitude(String text, Position.AltitudeUnits units)
        throws ParseException
    {
        return Position.get(EarthLocation.parseLocation(text, units.getCode()));
    }
}
