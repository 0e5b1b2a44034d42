package ca.syberia.binder.filter;

import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches the packets whose channel, as the binder names it at the packet's time, is named by a
 * filter: a comma-separated list of channel paths network.station.location.channel, in which '*'
 * stands for any run of characters, for example "XX.STA1.*.HH*". A packet whose channel the
 * binder does not know, or sent while there is no binder, does not match.
 */
public class BinderChannelPathNmxPacketMatcher implements NmxPacketMatcher
{
    private static final int CHANNEL_PATH_PARTS = 4;

    private final String m_filter;
    private final List<Pattern> m_patterns;

    private BinderChannelPathNmxPacketMatcher(String filter, List<Pattern> patterns)
    {
        m_filter = filter;
        m_patterns = patterns;
    }

    /**
     * @throws IllegalArgumentException if the filter is empty or a part of it is not a channel
     *         path of four dot-separated codes
     */
    public static BinderChannelPathNmxPacketMatcher create(String filter)
    {
        if (filter == null)
            throw new IllegalArgumentException("No channel path filter");
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String part : filter.split(",")) {
            String channelPath = part.trim();
            if (channelPath.length() == 0)
                continue;
            if (channelPath.split("\\.", -1).length != CHANNEL_PATH_PARTS)
                throw new IllegalArgumentException("'" + channelPath + "' is not a channel path network.station.location.channel");
            patterns.add(toPattern(channelPath));
        }
        if (patterns.isEmpty())
            throw new IllegalArgumentException("No channel path in filter '" + filter + "'");
        return new BinderChannelPathNmxPacketMatcher(filter, patterns);
    }

    /**
     * Quotes everything but the wildcards.
     */
    private static Pattern toPattern(String channelPath)
    {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int star;
        while ((star = channelPath.indexOf('*', start)) >= 0) {
            regex.append(Pattern.quote(channelPath.substring(start, star))).append(".*");
            start = star + 1;
        }
        regex.append(Pattern.quote(channelPath.substring(start)));
        return Pattern.compile(regex.toString());
    }

    public boolean matches(NmxPacket packet)
    {
        BandId bandId = packet.getDataBandId();
        Binder binder = getBinder();
        if (bandId == null || binder == null)
            return false;
        ChannelRecord record;
        try {
            record = binder.findChannel(bandId, packet.getTime());
        } catch (IOException e) {
            Log.warning(this, 1, "Could not look up " + bandId + " in the binder", e);
            return false;
        }
        if (record == null)
            return false;
        String name = record.getIndexableName();
        for (Pattern pattern : m_patterns) {
            if (pattern.matcher(name).matches())
                return true;
        }
        return false;
    }

    private static Binder getBinder()
    {
        BinderService service = ((BinderServiceLocator) GlobalServiceLocator.getServiceLocator()).getBinderService();
        return service == null ? null : service.getBinder();
    }

    public String toString()
    {
        return m_filter;
    }
}
