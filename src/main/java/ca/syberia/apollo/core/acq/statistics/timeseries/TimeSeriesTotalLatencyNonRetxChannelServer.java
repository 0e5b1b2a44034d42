/*
 * Exposes the summed latency of non-retransmitted packets, taken from a time-series statistics
 * object, as a nanosecond channel. The constructor prefixes the parent field with the non-retx
 * total-latency resource token to name the channel. The overrides return fixed label, type and
 * unit tokens.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesTotalLatencyNonRetxChannelServer extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    public TimeSeriesTotalLatencyNonRetxChannelServer(InstrumentId describedDataSource,
            TimeSeriesAcquisitionStatistics currentStatistics, NmxField parentNmxField, int index) {
        super(describedDataSource, 
            NmxFieldFactory.makePrefixedField(parentNmxField, PredefinedTokens.RESOURCE_TOTAL_LATENCY_NON_RETX), 
            parentNmxField, currentStatistics, index);
    }
    
    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_TIME_SERIES_TOTAL_LATENCY_NON_RETX;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_TOTAL_LATENCY_NON_RETX;
    }

    /**
     * This reports the accumulated sum rather than a minimum, maximum or average, and it reads the
     * sum fresh on every call.
     */
    @Override
    public NmxField getValue() throws ChannelServerException {
        return NmxNumber.get(getAcquisitionStatistics().getTotalLatencyNonRetx());
    }

    /**
     * Nanoseconds describes the raw sum returned by getValue, which is passed through with no
     * scaling.
     */
    @Override
    public NmxField getUnits() {
        return PredefinedTokens.NMX_UNIT_NANOSECONDS;
    }
}
