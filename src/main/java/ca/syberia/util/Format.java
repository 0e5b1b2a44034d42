package ca.syberia.util;

import java.util.Locale;

/**
 * Formats one number with a printf-style pattern such as "%03d" or
 * "%.3f", always with '.' as the decimal point.
 */
public class Format
{
    private final String m_pattern;

    public Format(String pattern)
    {
        m_pattern = pattern;
    }

    public String form(int value)
    {
        return String.format(Locale.ROOT, m_pattern, Integer.valueOf(value));
    }

    public String form(double value)
    {
        return String.format(Locale.ROOT, m_pattern, Double.valueOf(value));
    }
}
