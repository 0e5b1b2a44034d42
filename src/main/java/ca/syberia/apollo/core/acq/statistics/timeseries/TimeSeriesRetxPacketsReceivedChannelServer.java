/*
 * Publishes the number of retransmitted packets received, taken from a shared
 * TimeSeriesAcquisitionStatistics, as one channel under the parent name.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesRetxPacketsReceivedChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    /**
     * The channel name is the parent name prefixed onto the retransmitted-packets-received
     * resource token, while the parent name itself goes to the base unchanged.
     */
    public TimeSeriesRetxPacketsReceivedChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics currentStatistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_RETX_PACKETS_RECEIVED),
               parentName,
               currentStatistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_RETX_PACKETS_RECEIVED;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_RETX_PACKETS_RECEIVED;
    }

    /**
     * This class does not override getUnits, so the units come from the inherited implementation.
     * The count is read from getTotalRetxPacketsReceived on every call.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get
            (getAcquisitionStatistics().getTotalRetxPacketsReceived());
    }
}
