/*
 * Produces the metadata packet for an instrument's alert band. The packet is built fresh on each
 * call, stamped with the current time and sequence and quality of -1. needsNewMetadata always
 * answers false, and getMetaBandId gives the same band the packet is built for.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;

/**
 *  Generates metadata packet used to describe the Alert data
 */
public class AlertMetadataGenerator implements MetadataGenerator
{
  // -----------------------------------------------------------------
  private final InstrumentId m_dataSource;
  
  // -----------------------------------------------------------------
  public AlertMetadataGenerator(InstrumentId dataSource)
  {
    // The same instrument is used for every packet and band id this generator produces.
    m_dataSource = dataSource;
  }
  
  // -----------------------------------------------------------------
  /* (non-Javadoc)
   * @see ca.syberia.apollo.core.meta.MetadataGenerator#generateMetaPacket()
   */
  public NPPacket generateMetaPacket()
  { 
    // Milliseconds times 1000 * 1000 gives nanoseconds; for example, 1500 ms becomes 1500000000
    // ns.
    long timeInNanosecs = System.currentTimeMillis() * 1000 * 1000;    
    InstrumentId id = getDataSource();
    // Passes -1 for both sequence number and quality, with the stored instrument as the band's
    // instrument.
    NPPacket packet = new AlertMetaNPPacket(-1, -1, timeInNanosecs, id);
    
    return packet;    
  }  

  // -----------------------------------------------------------------
  /* (non-Javadoc)
   * @see ca.syberia.apollo.core.meta.MetadataGenerator#needsNewMetadata()
   */
  public boolean needsNewMetadata()
  {
    // alert metadata never goes out of date
    return false;
  }

  // -----------------------------------------------------------------
  /* (non-Javadoc)
   * @see ca.syberia.apollo.core.meta.MetadataGenerator#getMetaBandId()
   */
  public BandId getMetaBandId()
  {
    // Matches the header band AlertMetaNPPacket builds from the same instrument and
    // BAND_ALERT_META token.
    return new BandId( getDataSource(), PredefinedTokens.BAND_ALERT_META);
  }

  // -----------------------------------------------------------------
  private InstrumentId getDataSource()
  {
    return m_dataSource;
  }
  
  // -----------------------------------------------------------------
}
