/*
 * Exposes the total number of samples received, taken from a time-series statistics object, as one
 * channel. The constructor prefixes the parent field with the samples-received resource token to
 * name the channel and passes the statistics and index on to the time-series base class.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TotalSamplesReceivedChannelServer extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    public TotalSamplesReceivedChannelServer(InstrumentId describedDataSource,
            TimeSeriesAcquisitionStatistics currentStatistics, NmxField parentNmxField, int index) {
        super(describedDataSource, 
            NmxFieldFactory.makePrefixedField(parentNmxField, PredefinedTokens.RESOURCE_TOTAL_SAMPLES_RECIEVED), 
            parentNmxField, currentStatistics, index);
    }
    
    @Override
    protected NmxField getLabel() {
        return PredefinedTokens.LABEL_TIME_SERIES_TOTAL_SAMPLES_RECIEVED;
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_TYPE_TOTAL_SAMPLES_RECEIVED;
    }

    /**
     * No getUnits override exists here, so this plain count keeps whatever units the base class
     * reports, and the value is read live on each call.
     */
    @Override
    public NmxField getValue() throws ChannelServerException {
        return NmxNumber.get(getAcquisitionStatistics().getTotalSamplesReceived());
    }
}
