/*
 * Provides the base for channels that publish counters from a total acquisition statistics object.
 * It keeps a reference to that object for subclasses, which read one counter each in getValue. It
 * also names the payload these channels belong to by pairing the acquisition-totals payload token
 * with the described data source.
 */
package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.acq.statistics.AbstractAcquisitionStatisticsStatisticsChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

public abstract class AbstractTotalAcquisitionStatisticsChannelServer extends AbstractAcquisitionStatisticsStatisticsChannelServer {
    /**
     * A reference to the statistics object, not a copy, so later updates to the shared object show
     * through every subclass's getValue.
     */
    private AcquisitionStatistics m_acquisitionStatistics;
    
    public AbstractTotalAcquisitionStatisticsChannelServer(InstrumentId describedDataSource,
        NmxField resourceName, NmxField rootName, AcquisitionStatistics currentStatistics, int typeIndex) {
        super(describedDataSource, resourceName, rootName, typeIndex);
        
        // This is assigned only after the superclass constructor returns, so the statistics
        // reference is still null while that constructor runs.
        setAcquisitionStatistics(currentStatistics);
    }
    
    protected AcquisitionStatistics getAcquisitionStatistics() {
        return m_acquisitionStatistics;
    }
    
    protected void setAcquisitionStatistics(AcquisitionStatistics currentStatistics) {
        m_acquisitionStatistics = currentStatistics;
    }

    @Override
    public NmxField getPayloadNameForData() {
        // The count of 2 matches the two elements in the array, so every channel for one data
        // source reports the same payload name.
        return MultiField.get(2, new NmxField[] {
                PredefinedTokens.PAYLOAD_SOH_ACQUISITION_TOTALS, 
                getDescribedDataSource()
            });        
    }   
}
