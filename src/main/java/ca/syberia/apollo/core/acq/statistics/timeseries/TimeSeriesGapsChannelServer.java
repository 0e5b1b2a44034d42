/*
 * Publishes the gap count from a shared TimeSeriesAcquisitionStatistics as one channel, named by
 * prefixing the parent name onto the gaps resource token.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesGapsChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    /**
     * The base keeps currentStatistics by reference, so this channel reflects later updates that
     * the caller makes to that same object.
     */
    public TimeSeriesGapsChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics currentStatistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_GAPS),
               parentName,
               currentStatistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_GAPS;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_GAPS;
    }

    /**
     * This class does not override getUnits, so the units come from the inherited implementation.
     * The count is read again from getTotalGaps on every call.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get (getAcquisitionStatistics().getTotalGaps());
    }
}
