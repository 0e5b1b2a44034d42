/*
 * Decides per packet whether its data band should be streamed. It sorts the packet's BandId into a
 * category (time series, sub-sampled time series, environmental or system SOH, trigger, alert or
 * raw) and checks that category's streaming flag on the resource helper. The answer is cached per
 * BandId for the matcher's lifetime. A change to a flag therefore shows up only in a newly created
 * matcher. A packet with no band id always matches.
 */
package ca.syberia.apollo.core.acq.streaming.np.filter;

import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.field.BandId;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;

import java.util.HashMap;
import java.util.Map;

public class BasicNpStreamingMatcher implements NmxPacketMatcher {

    private final NpStreamingResourceHelper m_helper;
    /**
     * HashMap accepts a null key, so the null band id's answer is cached as well.
     */
    private final Map<BandId, Boolean> m_shouldStream = new HashMap<>();

    public BasicNpStreamingMatcher(NpStreamingResourceHelper resourceHelper) {
        m_helper = resourceHelper;
    }

    @Override
    public boolean matches(NmxPacket packet) {
        BandId bandId = packet.getDataBandId();
        Boolean cachedShouldStream = m_shouldStream.get(bandId);
        if (cachedShouldStream != null)
            return cachedShouldStream;

        // A null bandId short-circuits before any method call on it. A meta time-series band
        // counts as both full-rate and sub-sampled time series, so it streams when either flag is
        // on. A band that is both time series and subsampled counts only as sub-sampled, so only
        // isStreamingSubSampledTimeSeries decides it.
        boolean shouldStream = bandId == null
                || isTimeSeries(bandId) && isStreamingTimeSeries()
                || isSubSampledTimeSeries(bandId) && isStreamingSubSampledTimeSeries()
                || isSohEnvironmental(bandId) && isStreamingSohEnvironmental()
                || isSohSystem(bandId) && isStreamingSohSystem()
                || isTrigger(bandId) && isStreamingTriggers()
                || isAlert(bandId) && isStreamingAlerts()
                || bandId.isRaw() && isStreamingRaw();

        m_shouldStream.put(bandId, shouldStream);
        return shouldStream;
    }

    /**
     * These flag accessors are read only on a cache miss in matches.
     */
    public boolean isStreamingTimeSeries() {
        return m_helper.isStreamingTimeSeries();
    }

    public boolean isStreamingSubSampledTimeSeries() {
        return m_helper.isStreamingSubSampledTimeSeries();
    }

    public boolean isStreamingSohEnvironmental() {
        return m_helper.isStreamingSohEnvironmental();
    }

    public boolean isStreamingSohSystem() {
        return m_helper.isStreamingSohSystem();
    }

    public boolean isStreamingTriggers() {
        return m_helper.isStreamingTriggers();
    }

    public boolean isStreamingAlerts() {
        return m_helper.isStreamingAlerts();
    }

    public boolean isStreamingRaw() {
        return m_helper.isStreamingRaw();
    }

    private boolean isTimeSeries(BandId bandId) {
       // && binds tighter than ||, so this reads as (time series and not subsampled) or meta.
       return bandId.isTimeSeries() && !bandId.isTimeSeriesSubsampled() || bandId.isTimeSeriesMeta();
    }

    private boolean isSubSampledTimeSeries(BandId bandId) {
        return bandId.isTimeSeriesSubsampled() || bandId.isTimeSeriesMeta();
    }

    private boolean isSohEnvironmental(BandId bandId) {
        return bandId.isSohEnvironmental() || bandId.isSohEnvironmentalMeta();
    }

    private boolean isSohSystem(BandId bandId) {
        return bandId.isSohSystem() || bandId.isSohSystemMeta();
    }

    private boolean isTrigger(BandId bandId) {
        return bandId.isTrigger() || bandId.isTriggerMeta();
    }

    private boolean isAlert(BandId bandId) {
        return bandId.isAlert() || bandId.isAlertMeta();
    }
}
