package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;

public class LogApolloMetadataGenerator implements MetadataGenerator {
  private final InstrumentId m_dataSource;

  public LogApolloMetadataGenerator( InstrumentId dataSource ) {
    m_dataSource = dataSource;
  }

  public NPPacket generateMetaPacket() {
    // Millisecond clock scaled to nanoseconds, e.g. 1500 ms becomes 1,500,000,000 ns, so precision
    // stays at one millisecond.
    long timeInNanosecs = System.currentTimeMillis() * 1000000L;
    // The sequence and meta numbers are both -1 for this packet.
    NPPacket packet = new LogApolloMetaNPPacket( -1, -1, timeInNanosecs, getDataSource() );
    return packet;
  }

  public boolean needsNewMetadata() {
    return false; //don't clear and regenerate
  }

  /**
   * the meta packet band needs to be the meta data field band used to generate the metapacket
   */
  public BandId getMetaBandId() {
    return new BandId( getDataSource(), PredefinedTokens.BAND_LOG_APOLLO_META );
  }

  private InstrumentId getDataSource() {
    return m_dataSource;
  }

  public int getMetaFrequency() {
    return 0;
  }

}
