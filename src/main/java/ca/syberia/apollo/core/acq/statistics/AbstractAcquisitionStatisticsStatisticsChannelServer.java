/*
 * Base for channel servers that publish acquisition statistics about another data source while
 * being owned by the local instrument. It stores a type index, parent name and described source
 * for subclasses, and registers itself with the DataGuruFinder instance when constructed.
 */
package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;

public abstract class AbstractAcquisitionStatisticsStatisticsChannelServer extends AbstractChannelServer
{
    private final int m_typeIndex;
    private final NmxField m_parentName;
    private final InstrumentId m_describedDataSource;

    protected AbstractAcquisitionStatisticsStatisticsChannelServer(
            final InstrumentId describedDataSource,
            final NmxField channelName,
            final NmxField parentName,
            final int typeIndex)
    {
        // The server belongs to MyInstrumentId.get(), not to describedDataSource, which is kept
        // separately.
        super(MyInstrumentId.get(), channelName, false);

        m_typeIndex = typeIndex;
        m_describedDataSource = describedDataSource;
        m_parentName = parentName;

        // Registration happens inside the constructor, so getChannelId() must already be valid
        // here and subclass fields are not yet assigned when the registry receives this.
        DataGuruFinder.get().registerChannelServer(getChannelId(), this);
    }

    //-------------------------------------------------------------------------
    @Override
    public int getTypeIndex()
    {
        return m_typeIndex;
    }

    //-------------------------------------------------------------------------
    protected final InstrumentId getDescribedDataSource()
    {
        return m_describedDataSource;
    }

    //-------------------------------------------------------------------------
    @Override
    protected final NmxField getParentName()
    {
        return m_parentName;
    }
}
