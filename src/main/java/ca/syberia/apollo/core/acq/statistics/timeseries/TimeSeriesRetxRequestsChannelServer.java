/*
 * Exposes the number of retransmission requests, taken from a time-series statistics object, as
 * one channel. The constructor prefixes the parent field with the retx-requests resource token to
 * form this channel's resource name and hands it to the time-series base class. The overrides
 * return fixed label and type tokens.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesRetxRequestsChannelServer extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    public TimeSeriesRetxRequestsChannelServer(InstrumentId describedDataSource,
        TimeSeriesAcquisitionStatistics currentStatistics, NmxField parentNmxField, int index) {
        super(describedDataSource, 
            NmxFieldFactory.makePrefixedField(parentNmxField, PredefinedTokens.RESOURCE_RETX_REQUESTS), 
            parentNmxField, currentStatistics, index);
    }

    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_TIME_SERIES_RETX_REQUESTS;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_RETX_REQUESTS;
    }

    @Override
    public NmxField getValue() throws ChannelServerException {
        // The value is read fresh from the statistics object on each call, so it follows updates
        // made after this server was built.
        return NmxNumber.get(getAcquisitionStatistics().getTotalRetxRequests());
    }
}
