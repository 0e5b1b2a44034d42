/*
 * Publishes the count of missed packets from a shared TimeSeriesAcquisitionStatistics as one
 * channel, named by prefixing the parent name onto the packets-missed resource token.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TimeSeriesPacketsMissedChannelServer
    extends AbstractTimeSeriesAcquisitionStasticsChannelServer {
    /**
     * The base keeps currentStatistics by reference, so later changes the caller makes to that
     * object show up in this channel.
     */
    public TimeSeriesPacketsMissedChannelServer
        (InstrumentId       describedDataSource,
         TimeSeriesAcquisitionStatistics currentStatistics,
         NmxField           parentName,
         int                typeIndex) {
        super (describedDataSource,
               NmxFieldFactory.makePrefixedField
               (parentName, PredefinedTokens.RESOURCE_PACKETS_MISSED),
               parentName,
               currentStatistics,
               typeIndex);
    }

    @Override
    protected NmxField getLabel () {
        return PredefinedTokens.LABEL_TIME_SERIES_PACKETS_MISSED;
    }

    @Override
    public NmxField getType () {
        return PredefinedTokens.NMX_TYPE_PACKETS_MISSED;
    }

    /**
     * This class does not override getUnits, so the units come from the inherited implementation.
     * The count is read from getTotalPacketsMissed on every call.
     */
    @Override
    public NmxField getValue ()
        throws ChannelServerException {
        return NmxNumber.get
            (getAcquisitionStatistics().getTotalPacketsMissed());
    }
}
