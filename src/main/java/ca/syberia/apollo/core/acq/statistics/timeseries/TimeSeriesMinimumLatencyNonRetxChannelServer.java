/*
 * Publishes the minimum latency of non-retransmitted data, in nanoseconds, from a shared
 * TimeSeriesAcquisitionStatistics as one channel under the parent name.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesMinimumLatencyNonRetxChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    /**
     * Names the channel by prefixing parentName onto the non-retransmission minimum-latency
     * resource token, and keeps parentName as the parent.
     */
    public TimeSeriesMinimumLatencyNonRetxChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics currentStatistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_MINIMUM_LATENCY_NON_RETX),
               parentName,
               currentStatistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_MINIMUM_LATENCY_NON_RETX;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_MINIMUM_LATENCY_NON_RETX;
    }

    /**
     * Returns the statistics' current minimum as an NmxNumber without any conversion. The stored
     * figure must already be in nanoseconds to agree with the unit reported by getUnits.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get
            (getAcquisitionStatistics().getMinimumLatencyNonRetx());
    }

    @Override
    public NmxField getUnits () {
        return PredefinedTokens.NMX_UNIT_NANOSECONDS;
    }
}
