package ca.syberia.util;

/**
 * Reads settings given as Java system properties (-Dname=value).
 */
public class PropertyHelper
{
    private PropertyHelper()
    {
    }

    /**
     * True if the property is set to "true", ignoring case.
     */
    public static boolean isEnabled(String name)
    {
        return Boolean.parseBoolean(System.getProperty(name));
    }

    /**
     * The property as an integer, or defaultValue if it is not set or not a number.
     */
    public static int getIntegerProperty(String name, int defaultValue)
    {
        String value = System.getProperty(name);
        if (value == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            Log.warning("PropertyHelper", 1, "Property " + name + " is not an integer: " + value +
                "; using " + defaultValue);
            return defaultValue;
        }
    }
}
