/*
 * Publishes the number of duplicate retransmitted packets received, taken from a shared
 * TimeSeriesAcquisitionStatistics, as one channel under the parent name.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesDuplicateRetxPacketsReceivedChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {

    /**
     * The channel name is the parent name prefixed onto the duplicate-retransmission resource
     * token, while the parent name itself goes to the base unchanged.
     */
    public TimeSeriesDuplicateRetxPacketsReceivedChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics statistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_DUPLICATE_RETX_RECEIVED),
               parentName,
               statistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_DUPLICATE_RETX_RECEIVED;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_DUPLICATE_RETX_RECEIVED;
    }

    /**
     * This class does not override getUnits, so the units come from the inherited implementation.
     * The count is read on each call, so it follows later updates to the shared statistics.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get
            (getAcquisitionStatistics().getTotalDuplicateRetxPacketsReceived());
    }

}
