/*
 * Exposes the number of retransmission packets requested, taken from a time-series statistics
 * object, as one channel. The constructor builds this channel's resource name by prefixing the
 * parent field with the retx-packets-requested resource token. It passes that name, the parent
 * field, the statistics and the index to the time-series base class. The overrides then supply the
 * fixed label and type tokens and the current value.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesRetxPacketsRequestedChannelServer extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    public TimeSeriesRetxPacketsRequestedChannelServer(InstrumentId describedDataSource,
        TimeSeriesAcquisitionStatistics currentStatistics, NmxField parentNmxField, int index) {
        super(describedDataSource, 
            NmxFieldFactory.makePrefixedField(parentNmxField, PredefinedTokens.RESOURCE_RETX_PACKETS_REQUESTED), 
            parentNmxField, currentStatistics, index);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_TIME_SERIES_RETX_PACKETS_REQUESTED;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_RETX_PACKETS_REQUESTED;
    }

    @Override
    public NmxField getValue() throws ChannelServerException {
        // The counter is read on every call rather than cached, so each request reports whatever
        // total the statistics object holds at that moment.
        return NmxNumber.get(getAcquisitionStatistics().getTotalRetxPacketsRequested());
    }
}
