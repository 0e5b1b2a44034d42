/*
 * Publishes the overall bytes-received total of a TimeSeriesAcquisitionStatistics, in bytes, as
 * one channel below the parent name.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesBytesReceivedChannelServer 
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {

    /**
     * Builds the channel's own name by prefixing parentName onto the bytes-received resource
     * token, and passes parentName on unchanged as the parent.
     */
    public TimeSeriesBytesReceivedChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics statistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_BYTES_RECEIVED),
               parentName,
               statistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_BYTES_RECEIVED;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_BYTES_RECIEVED;
    }

    /**
     * Reads getTotalBytesReceived, which comes from AcquisitionStatistics. It is not
     * getTotalTimeSeriesDataBytesReceived, which TimeSeriesDataBytesReceivedChannelServer reports.
     * If the statistics object is null, this call throws NullPointerException.
     */
    @Override
    public NmxField getValue () 
        throws ChannelServerException {
        return NmxNumber.get (getAcquisitionStatistics().getTotalBytesReceived());
    }

    @Override
    public NmxField getUnits () {
        return PredefinedTokens.NMX_UNIT_BYTES;
    }

}
