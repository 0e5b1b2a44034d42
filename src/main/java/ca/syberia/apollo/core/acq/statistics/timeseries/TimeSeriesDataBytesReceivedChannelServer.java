/*
 * Publishes, in bytes, the time-series data byte count held by TimeSeriesAcquisitionStatistics.
 * That is the counter that incrementBytesTimeSeriesDataReceived adds to and that clear resets to
 * zero.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesDataBytesReceivedChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    /**
     * Uses parentName twice: once prefixed onto the data-bytes resource token to form this
     * channel's own name, and once passed on unchanged as its parent.
     */
    public TimeSeriesDataBytesReceivedChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics statistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_DATA_BYTES_RECEIVED),
               parentName,
               statistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_DATA_BYTES_RECEIVED;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_TOTAL_DATA_BYTES_RECEIVED;
    }

    /**
     * Wraps the current long counter in an NmxNumber. If 1000 bytes and then 500 bytes are added,
     * it reports 1500; after clear, it reports 0.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get
            (getAcquisitionStatistics().getTotalTimeSeriesDataBytesReceived());
    }

    @Override
    public NmxField getUnits () {
        return PredefinedTokens.NMX_UNIT_BYTES;
    }

}
