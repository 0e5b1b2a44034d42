package ca.syberia.util.channelpath;

/**
 * The network, station, location and channel codes (SNCL) that name a
 * channel, written "network.station.location.channel", e.g.
 * "XX.STA.00.HHZ".  The location may be missing.
 */
public class ChannelPath
{
    private static final char SEPARATOR = '.';

    private final String m_network;
    private final String m_station;
    private final String m_location;
    private final String m_channel;

    public ChannelPath(String network, String station, String location, String channel)
    {
        m_network = network;
        m_station = station;
        m_location = location;
        m_channel = channel;
    }

    /**
     * Reads "network.station.location.channel", or "network.station.channel"
     * for a channel without a location.
     * @throws IllegalArgumentException for any other number of parts
     */
    public ChannelPath(String name)
    {
        String[] parts = split(name);
        if (parts.length == 4)
        {
            m_network = parts[0];
            m_station = parts[1];
            m_location = parts[2];
            m_channel = parts[3];
        }
        else if (parts.length == 3)
        {
            m_network = parts[0];
            m_station = parts[1];
            m_location = null;
            m_channel = parts[2];
        }
        else
        {
            throw new IllegalArgumentException("Not a channel name (network.station[.location].channel): " + name);
        }
    }

    /**
     * Splits at each separator, keeping empty parts.
     */
    private static String[] split(String name)
    {
        int count = 1;
        for (int i = 0; i < name.length(); i++)
        {
            if (name.charAt(i) == SEPARATOR)
                count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = name.indexOf(SEPARATOR, start);
            if (end < 0)
                end = name.length();
            parts[i] = name.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    public String getNetwork()
    {
        return m_network;
    }

    public String getStation()
    {
        return m_station;
    }

    /**
     * The location code, or null if there is none.
     */
    public String getLocation()
    {
        return m_location;
    }

    public String getChannel()
    {
        return m_channel;
    }

    /**
     * The location code, "" if there is none.
     */
    public String getLocationCode()
    {
        return (m_location == null) ? "" : m_location;
    }

    public String getChannelCode()
    {
        return getChannel();
    }

    /**
     * "network.station.location.channel", with an empty location when there is none.
     */
    public String getIndexableName()
    {
        return getNetwork() + SEPARATOR + getStation() + SEPARATOR + getLocationCode() + SEPARATOR + getChannel();
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ChannelPath))
            return false;
        return getIndexableName().equals(((ChannelPath)obj).getIndexableName());
    }

    public int hashCode()
    {
        return getIndexableName().hashCode();
    }

    public String toString()
    {
        return getIndexableName();
    }
}
