package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;

/**
 * A generator of metadata packets for the Apollo log band.
 *
 */
public class LogApolloMetadataGenerator implements MetadataGenerator
{
    private final InstrumentId m_dataSource;

    /**
     * Constructor 
     * @param dataSource
     */
    public LogApolloMetadataGenerator(InstrumentId dataSource)
    {
        m_dataSource = dataSource;
    }

    /**
     * Create a metadata packet describing the log band.
     * @return NPPacket
     */
    public NPPacket generateMetaPacket()
    {
        // Millisecond clock scaled to nanoseconds, so 1,500 ms gives 1,500,000,000 ns. Precision
        // stays at one millisecond.
        long timeInNanosecs = System.currentTimeMillis() * 1000000L;
        // Sequence and meta numbers are passed as -1; this generator does not track them.
        return new LogApolloMetaNPPacket(-1, -1, timeInNanosecs, getDataSource());
    }
    
    /**
     * Not needed for this metadata generator
     * @return true if new metadata needs to be sent to the band.
     */
    public boolean needsNewMetadata()
    {
        // Always false, so callers never regenerate this metadata because of a change.
        return false;
    }

    /**
     * @return the metadata band to publish on.
     */
    public BandId getMetaBandId()
    {
        return BandId.get(getDataSource(), PredefinedTokens.BAND_LOG_APOLLO_META);
    }
    
    private InstrumentId getDataSource()
    {
        return m_dataSource;
    }
    
    /**
     * @return 0
     */
    public int getMetaFrequency()
    {
        return 0;
    }
}
