/*
 * Reports the store's average time per band, in hours, as a channel under the store resource. The
 * value is 0 while the store is missing or not ready. Any exception raised while computing it is
 * wrapped in a ChannelServerException.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.BandFilter;
import ca.syberia.store.TimeSeriesBandFilter;

/**
 * Represents the average time accrued on each band
 */
public class StoreAverageTimeChannelServer extends AbstractStoreTimedChannelServer
{
    /**
     * Passed to the store on every read, so which bands count toward the average is decided by
     * TimeSeriesBandFilter.
     */
    private final BandFilter m_filter;

    public StoreAverageTimeChannelServer(
            InstrumentId hostId)
    {
        super(hostId, PredefinedTokens.RESOURCE_STORE_AVG_TIME_USED_FOR_BAND);

        m_filter = new TimeSeriesBandFilter();
    }

    /**
     * The catch covers every Exception, runtime ones included, so callers only ever see
     * ChannelServerException.
     */
    @Override
    public NmxField getValue()
        throws ChannelServerException
    {
        try {
            return calculateAvgTime();
        }
        catch (Exception e) {
            throw new ChannelServerException("Could not calculate values for Store Average Time", e);
        }
    }

    private NmxField calculateAvgTime() {
        // A missing or unready store yields a long 0 rather than a double.
        if (StoreExists.not() || StoreReady.not()) {
            return NmxNumber.get(0L);
        }

        return NmxNumber.get(getAvgTimeInHours());
    }

    private double getAvgTimeInHours()
    {
        // Divides the store's per-band average minutes by 60.0 in floating point, so 90 gives 1.5
        // hours.
        return getStore().getAverageMinutesPerBand(m_filter)/60.0D;
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_STORE_TIME_AVG_USED;
    }

    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_STORE_AVG_TIME_USED;
    }


    @Override
    protected NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_HOURS;
    }
}
