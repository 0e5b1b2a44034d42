/*
 * Holds a station's path, position, network code and station code in final fields; BinderCsv
 * builds one per network and station pair and shares it among all that station's channel records.
 */
package ca.syberia.binder.api;

import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.StationPath;

/**
 * A station: its path, network and station codes, and where it is.
 */
public final class StationRecord {

    private final StationPath m_stationPath;
    private final Position m_position;
    private final String m_networkCode;
    private final String m_stationCode;

    public StationRecord(StationPath stationPath, Position position, String networkCode, String stationCode) {
        m_stationPath = stationPath;
        m_position = position;
        m_networkCode = networkCode;
        m_stationCode = stationCode;
    }

    public StationPath getStationPath() {
        return m_stationPath;
    }

    public Position getPosition() {
        return m_position;
    }

    public String getNetworkCode() {
        return m_networkCode;
    }

    public String getStationCode() {
        return m_stationCode;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof StationRecord)) {
            return false;
        }
        StationRecord record = (StationRecord) other;
        // The station path is not compared, so records that differ only in path are equal; a null
        // position equals only another null position.
        return m_networkCode.equals(record.m_networkCode) && m_stationCode.equals(record.m_stationCode)
            && (m_position == null ? record.m_position == null : m_position.equals(record.m_position));
    }

    @Override
    public int hashCode() {
        // Hashes just the two codes, which equals also compares, so equal records hash alike;
        // records that differ only in position share a hash.
        return m_networkCode.hashCode() * 31 + m_stationCode.hashCode();
    }

    @Override
    public String toString() {
        // Network code, a dot, then station code.
        return m_networkCode + '.' + m_stationCode;
    }
}
