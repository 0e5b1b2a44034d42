/*
 * Reports an estimate of the hours left in the store, as a channel under the store resource. The
 * estimate is fetched from the store at most once every 60 seconds and the cached hours are
 * returned in between. The value is 0 while the store is missing or not ready, the text "N/A" when
 * the estimate is negative, and any exception is wrapped in a ChannelServerException.
 */
package ca.syberia.apollo.core.store.soh;

import ca.syberia.apollo.core.channeldata.StoreTimedNmxField;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;

import java.io.IOException;

public class StoreTimeLeftChannelServer extends AbstractStoreTimedChannelServer {


    /**
     * Minimum time, in milliseconds, between two fetches of the estimate from the store.
     */
    private static final int STORE_REFRESH_PERIOD_MS = 60000;

    /**
     * Long.MIN_VALUE marks that no estimate has been fetched yet, which forces a fetch on the
     * first call.
     */
    private long m_storeTimeRemainingLastUpdateTimeMark = Long.MIN_VALUE;
    /**
     * The last estimate in hours, reused until the refresh period has passed.
     */
    private double m_timeRemainingHours;

    public StoreTimeLeftChannelServer(InstrumentId hostId) {
        super(
                hostId,
                PredefinedTokens.RESOURCE_CONTROLLER_STORE_TIME_LEFT);
    }

    @Override
    public NmxField getValue()
            throws ChannelServerException
    {
        try {
            return getStoreTimeLeft();
        }
        catch (Exception e) {
            throw new ChannelServerException(
                    "Could not calculate values for Store Time Left",
                    e);
        }
    }

    private NmxField getStoreTimeLeft()
            throws IOException
    {
        // A missing or unready store returns 0 without touching or refreshing the cache.
        if(StoreExists.not()
                || StoreReady.not())
        {
            return NmxNumber.get(0L);
        }

        double result = calculateTimeLeft();
        // A negative estimate is reported as the string "N/A", so this channel's value is not
        // always a number.
        return result < 0.0D
                ? NmxString.get("N/A")
                : NmxNumber.get(result);
    }

    private double calculateTimeLeft()
            throws IOException
    {
        long currentMark = MonotonicTime.mark();
        // The comparison is strict: with a fetch at mark T, a call 60000 ms later still gets the
        // cached value, and a call 60001 ms later fetches again.
        if(m_storeTimeRemainingLastUpdateTimeMark == Long.MIN_VALUE
            || MonotonicTime.elapsedMillis(
                    m_storeTimeRemainingLastUpdateTimeMark,
                    currentMark)
                > STORE_REFRESH_PERIOD_MS)
        {
            // The store's estimate is converted by Time.nanosToHours, and the mark is updated only
            // after that call returns, so a failed fetch leaves the previous value and mark as
            // they were.
            m_timeRemainingHours = Time.nanosToHours(getStore().getEstimatedTimeRemaining());
            m_storeTimeRemainingLastUpdateTimeMark = currentMark;
        }

        return m_timeRemainingHours;
    }

    @Override
    public NmxField getPayloadNameForData() {
        return PredefinedTokens.PAYLOAD_SOH_STORAGE;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_STORE_TIME_LEFT;
    }

    @Override
    protected NmxField getParentName() {
        return StoreTimedNmxField.getTimedField(
                PredefinedTokens.RESOURCE_CONTROLLER_STORE);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_STORE_TIME_LEFT;
    }


    @Override
    protected NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_HOURS;
    }
}
