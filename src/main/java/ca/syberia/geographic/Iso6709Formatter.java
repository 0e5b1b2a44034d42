package ca.syberia.geographic;

import java.text.ParseException;

/**
 * Reads locations written in the ISO 6709 format: a signed latitude, a signed longitude,
 * an optional signed altitude in metres and a closing slash, ex: "+40.20361-075.00417+123/".
 * Each coordinate is degrees, degrees and minutes, or degrees, minutes and seconds
 * (+-DD, +-DDMM, +-DDMMSS for latitude; +-DDD, +-DDDMM, +-DDDMMSS for longitude), with an
 * optional decimal fraction on its last part.
 */
public class Iso6709Formatter
{
    /**
     * @return an EarthLocation if the text has an altitude, else a MapLocation.
     * @exception ParseException if the text is not an ISO 6709 location.
     */
    public static MapLocation parse(String text) throws ParseException
    {
        String string = text.trim();
        if (string.endsWith("/"))
        {
            string = string.substring(0, string.length() - 1);
        }
        int crs = string.indexOf("CRS");
        if (crs >= 0)
        {
            string = string.substring(0, crs);
        }

        int latEnd = nextSign(string, 1);
        if (string.length() == 0 || !isSign(string.charAt(0)) || latEnd < 0)
        {
            throw new ParseException("Not an ISO 6709 location: " + text, 0);
        }
        int lonEnd = nextSign(string, latEnd + 1);
        double latitude = parseCoordinate(string.substring(0, latEnd), 2, text, 0);
        double longitude = parseCoordinate(string.substring(latEnd, lonEnd < 0 ? string.length() : lonEnd),
                                           3, text, latEnd);
        if (Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0)
        {
            throw new ParseException("Coordinate out of range: " + text, 0);
        }
        if (lonEnd < 0)
        {
            return new MapLocation(latitude, longitude);
        }
        try
        {
            double altitude = Double.parseDouble(string.substring(lonEnd));
            return new EarthLocation(latitude, longitude, altitude);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("Bad altitude: " + text, lonEnd);
        }
    }

    private static boolean isSign(char c)
    {
        return c == '+' || c == '-';
    }

    private static int nextSign(String string, int from)
    {
        for (int i = from; i < string.length(); i++)
        {
            if (isSign(string.charAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Degrees of a signed coordinate whose degrees take degreeDigits digits.
     */
    private static double parseCoordinate(String coordinate, int degreeDigits, String text, int offset)
        throws ParseException
    {
        boolean negative = coordinate.charAt(0) == '-';
        String body = coordinate.substring(1);
        int point = body.indexOf('.');
        String whole = point < 0 ? body : body.substring(0, point);
        String fraction = point < 0 ? "" : body.substring(point);
        try
        {
            double value;
            if (whole.length() == degreeDigits)
            {
                value = Double.parseDouble(whole + fraction);
            }
            else if (whole.length() == degreeDigits + 2)
            {
                value = Integer.parseInt(whole.substring(0, degreeDigits))
                    + Double.parseDouble(whole.substring(degreeDigits) + fraction) / 60.0;
            }
            else if (whole.length() == degreeDigits + 4)
            {
                value = Integer.parseInt(whole.substring(0, degreeDigits))
                    + Integer.parseInt(whole.substring(degreeDigits, degreeDigits + 2)) / 60.0
                    + Double.parseDouble(whole.substring(degreeDigits + 2) + fraction) / 3600.0;
            }
            else
            {
                throw new ParseException("Bad coordinate " + coordinate + " in " + text, offset);
            }
            return negative ? -value : value;
        }
        catch (NumberFormatException e)
        {
            throw new ParseException("Bad coordinate " + coordinate + " in " + text, offset);
        }
    }
}
