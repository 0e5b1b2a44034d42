package ca.syberia.binder.api;

import ca.syberia.geographic.Position;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.channelpath.StationPath;
import ca.syberia.util.datetime.Epoch;

/**
 * A channel in the binder: the channel path that an instrument's channel is published under
 * during an epoch, with the channel's properties. Built with ChannelRecord.Builder.
 * <p>
 * The channel index is the instrument's time-series channel index, or SOH_CHANNEL_INDEX for its
 * state-of-health channel.
 */
public final class ChannelRecord implements IndexableRecord {

    /**
     * The channel index of an instrument's state-of-health channel.
     */
    public static final int SOH_CHANNEL_INDEX = 1000;

    /**
     * Builds a ChannelRecord. The station, channel path, channel index and epoch are required; the
     * rest is optional.
     */
    public static final class Builder {
        private final StationRecord m_station;
        private final ChannelPath m_channelPath;
        private final int m_channelIndex;
        private final Epoch m_validEpoch;
        private InstrumentRecord m_instrument;
        private Double m_sampleRate;
        private Double m_azimuth;
        private Double m_dip;

        public Builder(StationRecord station, ChannelPath channelPath, int channelIndex, Epoch validEpoch) {
            m_station = station;
            m_channelPath = channelPath;
            m_channelIndex = channelIndex;
            m_validEpoch = validEpoch;
        }

        public Builder setInstrument(InstrumentRecord instrument) {
            m_instrument = instrument;
            return this;
        }

        /**
         * @param sampleRate in samples per second, or null if not known
         */
        public Builder setSampleRate(Double sampleRate) {
            m_sampleRate = sampleRate;
            return this;
        }

        /**
         * @param azimuth in degrees clockwise from north, or null if not known
         */
        public Builder setAzimuth(Double azimuth) {
            m_azimuth = azimuth;
            return this;
        }

        /**
         * @param dip in degrees down from horizontal, or null if not known
         */
        public Builder setDip(Double dip) {
            m_dip = dip;
            return this;
        }

        public ChannelRecord build() {
            return new ChannelRecord(this);
        }
    }

    private final StationRecord m_station;
    private final ChannelPath m_channelPath;
    private final int m_channelIndex;
    private final Epoch m_validEpoch;
    private final InstrumentRecord m_instrument;
    private final Double m_sampleRate;
    private final Double m_azimuth;
    private final Double m_dip;

    private ChannelRecord(Builder builder) {
        m_station = builder.m_station;
        m_channelPath = builder.m_channelPath;
        m_channelIndex = builder.m_channelIndex;
        m_validEpoch = builder.m_validEpoch;
        m_instrument = builder.m_instrument;
        m_sampleRate = builder.m_sampleRate;
        m_azimuth = builder.m_azimuth;
        m_dip = builder.m_dip;
    }

    public StationRecord getStation() {
        return m_station;
    }

    public StationPath getStationPath() {
        return m_station.getStationPath();
    }

    /**
     * @return the channel path the record is indexed by
     */
    public ChannelPath getIndexable() {
        return m_channelPath;
    }

    @Override
    public String getIndexableName() {
        return m_channelPath.getIndexableName();
    }

    public String getLocationCode() {
        return m_channelPath.getLocationCode();
    }

    public String getChannelCode() {
        return m_channelPath.getChannelCode();
    }

    public int getChannelIndex() {
        return m_channelIndex;
    }

    @Override
    public Epoch getValidEpoch() {
        return m_validEpoch;
    }

    /**
     * @return the instrument, or null if the record names none
     */
    public InstrumentRecord getInstrument() {
        return m_instrument;
    }

    public Double getSampleRate() {
        return m_sampleRate;
    }

    public Double getAzimuth() {
        return m_azimuth;
    }

    public Double getDip() {
        return m_dip;
    }

    /**
     * @return where the channel's station is
     */
    public Position getMapLocation() {
        return m_station.getPosition();
    }

    /**
     * @return true if the record is valid at the time, in seconds
     */
    public boolean isValidAt(double seconds) {
        Double end = m_validEpoch.getEnd();
        return m_validEpoch.getStart() <= seconds
            && (end == null || end.equals(Epoch.FOREVER) || seconds < end.doubleValue());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ChannelRecord)) {
            return false;
        }
        ChannelRecord record = (ChannelRecord) other;
        return m_channelIndex == record.m_channelIndex
            && m_channelPath.equals(record.m_channelPath)
            && m_station.equals(record.m_station)
            && m_validEpoch.equals(record.m_validEpoch)
            && equal(m_instrument, record.m_instrument)
            && equal(m_sampleRate, record.m_sampleRate)
            && equal(m_azimuth, record.m_azimuth)
            && equal(m_dip, record.m_dip);
    }

    private static boolean equal(Object one, Object two) {
        return one == null ? two == null : one.equals(two);
    }

    @Override
    public int hashCode() {
        return m_channelPath.hashCode() * 31 + m_channelIndex;
    }

    @Override
    public String toString() {
        return m_channelPath + " " + m_validEpoch + (m_instrument == null ? "" : " " + m_instrument + ":" + m_channelIndex);
    }
}
