/*
 * Base for channel servers that each publish one counter from a TimeSeriesAcquisitionStatistics
 * object. Subclasses supply the label, type, value and usually the units, while this class holds
 * the statistics and names the payload.
 */
package ca.syberia.apollo.core.acq.statistics.timeseries;

import ca.syberia.apollo.core.acq.statistics.AbstractAcquisitionStatisticsStatisticsChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public abstract class AbstractTimeSeriesAcquisitionStasticsChannelServer
    extends AbstractAcquisitionStatisticsStatisticsChannelServer {

    /**
     * Holds the reference passed in, not a copy, so a subclass's getValue reads whatever the
     * shared statistics hold at the moment of the call.
     */
    private TimeSeriesAcquisitionStatistics m_statistics;

    public AbstractTimeSeriesAcquisitionStasticsChannelServer
        (InstrumentId         describedDataSource,
         NmxField             channelName,
         NmxField             parentName,
         TimeSeriesAcquisitionStatistics statistics,
         int                  typeIndex) {
        super (describedDataSource, channelName, parentName, typeIndex);
        setAcquisitionStatistics (statistics);
    }

    protected TimeSeriesAcquisitionStatistics getAcquisitionStatistics () {
        return m_statistics;
    }

    protected void setAcquisitionStatistics
        (TimeSeriesAcquisitionStatistics statistics) {
        m_statistics = statistics;
    }

    /**
     * Prefixes the described data source with the time-series SOH payload token. No subclass here
     * overrides it, so every one of them for the same source reports the same payload name.
     */
    @Override
    public NmxField getPayloadNameForData () {
        return MultiField.get
            (2,
             new NmxField[] {PredefinedTokens.PAYLOAD_SOH_ACQUISITION_TIME_SERIES,
                             getDescribedDataSource ()});
    }
}
