package ca.syberia.util;

/**
 * A version number such as "1.3.0", compared part by part as numbers:
 * 1.10 is after 1.9, and missing parts count as 0, so 1.3 equals 1.3.0.
 * Text after the digits of a part ("0-beta") is ignored.
 */
public class VersionNumber implements Comparable<VersionNumber>
{
    private final String m_text;
    private final int[] m_parts;

    public VersionNumber(String text)
    {
        m_text = text.trim();
        String[] parts = StringHelper.split(m_text, '.');
        m_parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            m_parts[i] = leadingNumber(parts[i]);
    }

    private static int leadingNumber(String part)
    {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
            end++;
        if (end == 0)
            return 0;
        try
        {
            return Integer.parseInt(part.substring(0, end));
        }
        catch (NumberFormatException e)
        {
            return Integer.MAX_VALUE;
        }
    }

    public int compareTo(VersionNumber other)
    {
        int n = Math.max(m_parts.length, other.m_parts.length);
        for (int i = 0; i < n; i++)
        {
            int mine = (i < m_parts.length) ? m_parts[i] : 0;
            int theirs = (i < other.m_parts.length) ? other.m_parts[i] : 0;
            if (mine != theirs)
                return (mine < theirs) ? -1 : 1;
        }
        return 0;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof VersionNumber) && compareTo((VersionNumber)obj) == 0;
    }

    public int hashCode()
    {
        int hash = 0;
        int last = m_parts.length;
        // trailing zeros do not count, as in compareTo
        while (last > 0 && m_parts[last - 1] == 0)
            last--;
        for (int i = 0; i < last; i++)
            hash = hash * 31 + m_parts[i];
        return hash;
    }

    public String toString()
    {
        return m_text;
    }
}
