package ca.syberia.geographic;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * A location on the earth with its altitude in metres.
 */
public class Position extends EarthLocation
{
    /**
     * The units of an altitude or depth, as understood by the location parsers.
     */
    public enum AltitudeUnits
    {
        ALTITUDE_METERS(EarthLocation.ALTITUDE_METERS),
        DEPTH_KILOMETERS(EarthLocation.DEPTH_KILOMETERS),
        DEPTH_METERS(EarthLocation.DEPTH_METERS),
        ALTITUDE_FEET(EarthLocation.ALTITUDE_FEET),
        DEPTH_MILES(EarthLocation.DEPTH_MILES),
        ALTITUDE_MILES(EarthLocation.ALTITUDE_MILES);

        private final int m_code;

        private AltitudeUnits(int code)
        {
            m_code = code;
        }

        /**
         * The EarthLocation constant of these units.
         */
        int getCode()
        {
            return m_code;
        }
    }

    /**
     * The position whose latitude, longitude and altitude are all unknown.
     */
    public static final Position NULL_POSITION = new Position();

    private static final String LATITUDE_LABEL = "Latitude:";
    private static final String LONGITUDE_LABEL = "Longitude:";
    private static final String ELEVATION_LABEL = "Elevation:";

    public Position()
    {
        super();
    }

    /**
     * @param latitude latitude in microdegrees
     * @param longitude longitude in microdegrees
     * @param altitude altitude in metres
     */
    public Position(int latitude, int longitude, int altitude)
    {
        super(latitude, longitude, altitude);
    }

    /**
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param altitude altitude in metres
     */
    public Position(double latitude, double longitude, int altitude)
    {
        super(latitude, longitude, altitude);
    }

    /**
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param altitude altitude in metres, truncated toward zero
     */
    public Position(double latitude, double longitude, double altitude)
    {
        super(latitude, longitude, altitude);
    }

    /**
     * The same location as a position.
     */
    static Position get(EarthLocation location)
    {
        return new Position(location.getLatitudeMicrodegrees(), location.getLongitudeMicrodegrees(),
                            location.getAltitude());
    }

    /**
     * True unless the altitude is the unknown value.
     */
    public boolean hasKnownAltitude()
    {
        return getAltitude() != NULL_VALUE;
    }

    /**
     * Reads the position from the header of an ASCII data download: the lines
     * "Latitude: d", "Longitude: d" and "Elevation: m" (an elevation of "..." is unknown).
     *
     * @exception ParseException if the latitude or longitude is missing or not a number.
     */
    public static Position parseLocationFromAsciiDownload(String asciiData)
        throws ParseException
    {
        String latitude = null;
        String longitude = null;
        String elevation = null;
        StringTokenizer lines = new StringTokenizer(asciiData, "\r\n");
        while (lines.hasMoreTokens())
        {
            String line = lines.nextToken().trim();
            if (latitude == null && line.startsWith(LATITUDE_LABEL))
            {
                latitude = line.substring(LATITUDE_LABEL.length()).trim();
            }
            else if (longitude == null && line.startsWith(LONGITUDE_LABEL))
            {
                longitude = line.substring(LONGITUDE_LABEL.length()).trim();
            }
            else if (elevation == null && line.startsWith(ELEVATION_LABEL))
            {
                elevation = line.substring(ELEVATION_LABEL.length()).trim();
            }
        }
        if (latitude == null || longitude == null)
        {
            throw new ParseException("No latitude and longitude in ASCII data", 0);
        }
        try
        {
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            int altitude = NULL_VALUE;
            if (elevation != null && elevation.length() > 0 && !elevation.startsWith("."))
            {
                altitude = (int) Double.parseDouble(elevation);
            }
            return new Position(lat, lon, altitude);
        }
        catch (NumberFormatException e)
        {
            ParseException parseException = new ParseException(asciiData, 0);
            parseException.initCause(e);
            throw parseException;
        }
    }
}
