package ca.syberia.geographic;

import java.util.EnumSet;

/**
 * Formats a position as text: a separating space, decimal degrees with the given number of
 * decimal places, and the depth in kilometres, ex: " 43.5000N, 125.3000W 10km".
 */
public class LocationFormat
{
    public enum Option
    {
        /**
         * Separate the parts with non-breaking spaces, for HTML pages.
         */
        USE_HTML
    }

    private final EnumSet<Option> m_options;
    private final int m_numDecimalPlaces;

    /**
     * @param numDecimalPlaces 0 to 6.
     */
    public LocationFormat(EnumSet<Option> options, int numDecimalPlaces)
    {
        m_options = EnumSet.copyOf(options);
        m_numDecimalPlaces = numDecimalPlaces;
    }

    public String format(Position position)
    {
        String text = " " + position.getDecimalDegreeDepthString(m_numDecimalPlaces, EarthLocation.DEPTH_KILOMETERS);
        if (m_options.contains(Option.USE_HTML))
        {
            return text.replace(" ", "&nbsp;");
        }
        return text;
    }
}
