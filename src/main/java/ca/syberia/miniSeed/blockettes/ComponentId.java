package ca.syberia.miniSeed.blockettes;

/**
 * Identifies the data of one component as the fixed data header names it: network (2
 * characters), station (5), location (2) and channel (3). Codes are kept without the padding
 * spaces. Ids order by network, station, location and then channel.
 */
public class ComponentId implements Comparable<ComponentId> {
    private final String m_network;
    private final String m_station;
    private final String m_location;
    private final String m_channel;

    public ComponentId(String network, String station, String location, String channel) {
        m_network = trim(network);
        m_station = trim(station);
        m_location = trim(location);
        m_channel = trim(channel);
    }

    private static String trim(String code) {
        return code == null ? "" : code.trim();
    }

    public String getNetwork() {
        return m_network;
    }

    public String getStation() {
        return m_station;
    }

    public String getLocation() {
        return m_location;
    }

    public String getChannel() {
        return m_channel;
    }

    public int compareTo(ComponentId other) {
        int result = m_network.compareTo(other.m_network);
        if (result == 0) {
            result = m_station.compareTo(other.m_station);
        }
        if (result == 0) {
            result = m_location.compareTo(other.m_location);
        }
        if (result == 0) {
            result = m_channel.compareTo(other.m_channel);
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ComponentId)) {
            return false;
        }
        return compareTo((ComponentId) obj) == 0;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * network.station.location.channel, for example "CN.ABC..HHZ" when there is no location.
     */
    public String toString() {
        return m_network + "." + m_station + "." + m_location + "." + m_channel;
    }
}
