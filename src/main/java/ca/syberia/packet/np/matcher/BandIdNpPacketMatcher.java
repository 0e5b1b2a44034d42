package ca.syberia.packet.np.matcher;

import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.core.NPPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches the packets whose data band is named by a filter: a comma-separated list of band ids,
 * in which '*' stands for any run of characters, for example "1234/*,5678/HHZ". A packet with no
 * data band (a command packet) never matches.
 */
public class BandIdNpPacketMatcher implements NmxPacketMatcher, NpPacketMatcher
{
    private final String m_filter;
    private final List<Pattern> m_patterns;

    private BandIdNpPacketMatcher(String filter, List<Pattern> patterns)
    {
        m_filter = filter;
        m_patterns = patterns;
    }

    /**
     * @return the matcher, or null when the filter names no band
     */
    public static BandIdNpPacketMatcher create(String filter)
    {
        if (filter == null)
            return null;
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String part : filter.split(",")) {
            String bandId = part.trim();
            if (bandId.length() > 0)
                patterns.add(toPattern(bandId));
        }
        if (patterns.isEmpty())
            return null;
        return new BandIdNpPacketMatcher(filter, patterns);
    }

    /**
     * Quotes everything but the wildcards.
     */
    private static Pattern toPattern(String bandId)
    {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int star;
        while ((star = bandId.indexOf('*', start)) >= 0) {
            regex.append(Pattern.quote(bandId.substring(start, star))).append(".*");
            start = star + 1;
        }
        regex.append(Pattern.quote(bandId.substring(start)));
        return Pattern.compile(regex.toString());
    }

    public boolean matches(NmxPacket packet)
    {
        return matches(packet.getDataBandId());
    }

    public boolean matches(NPPacket packet)
    {
        return matches(packet.getBandId());
    }

    private boolean matches(BandId bandId)
    {
        if (bandId == null)
            return false;
        String name = bandId.toString();
        for (Pattern pattern : m_patterns) {
            if (pattern.matcher(name).matches())
                return true;
        }
        return false;
    }

    public String toString()
    {
        return m_filter;
    }
}
