/*
 * Keeps a station's network and station codes as a fixed pair whose equality, hash and text all
 * come from the "network.station" name, so two paths with the same codes act as one map key.
 */
package ca.syberia.util.channelpath;

/**
 * The network and station codes that name a station, such as "XX.STA".
 */
public class StationPath
{
    private final String m_network;
    private final String m_station;

    public StationPath(String network, String station)
    {
        m_network = network;
        m_station = station;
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
     * "network.station"
     */
    public String getIndexableName()
    {
        return m_network + "." + m_station;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        // Comparing exact classes rather than using instanceof means an instance of a subclass
        // never equals a plain StationPath, even with the same codes.
        if (obj == null || obj.getClass() != getClass())
            return false;
        StationPath other = (StationPath)obj;
        return getIndexableName().equals(other.getIndexableName());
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
