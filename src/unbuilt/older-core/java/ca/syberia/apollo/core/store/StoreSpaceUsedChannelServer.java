/*
 * Reports the total space used in the store as a regularly sent (not on-demand) state-of-health
 * channel. getValue queries the store each time it is called. The result is placed in a triple
 * that is built once, and later reads only replace its object. addDataTriples writes into the
 * packet's storage payload, the same payload name the division channels use, creating that payload
 * when it is missing. addMetaDataTriples records the channel as part of the store with a
 * space-used type.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.store.exception.StoreException;

import java.util.List;

public class StoreSpaceUsedChannelServer 
  extends AbstractChannelServer
{
  /**
   * Cached value triple, null until the first data read.
   */
  private Triple m_triple;
  private NmxField m_field;
  
 

  public StoreSpaceUsedChannelServer(NmxField prefix)
  {
    super(prefix);
  }
  
  /**
   *  data payload
   */
  public NmxField getPayloadNameForData()
  {
    return PredefinedTokens.PAYLOAD_SOH_STORAGE;
  }
  

  public NmxField getPayloadNameForMeta() 
  {
    return PredefinedTokens.PAYLOAD_META;
  }

  
  protected Triple getDataTriple() throws ChannelServerException {
    updateValue();
    return m_triple;
  }

  
  /**
   * The first call builds the triple, which already reads the value, and returns so the store is
   * queried once.
   */
  private void updateValue() throws ChannelServerException {

    if(m_triple == null) {
      m_triple = createTriple();
      return;
    }
    
    m_triple.setObject(getValue());
  }

  

  protected   Triple createTriple()
      throws ChannelServerException
  {
   return new Triple( getField(), PredefinedTokens.RDF_VALUE, getValue(), true );
  }
  
  /**
   * This channel server is not on demand.
   */
  public boolean isOnDemand()
  {
    return false;
  }

  /**
   * get the value of this channel: the total space used in the store.
   * @throws ChannelServerException
   */
  public NmxField getValue()
      throws ChannelServerException
  {
     return getTotalSpaceUsed();
  }
  
  
  protected NmxField getField()
  {
    // Timed field for the store space-used resource, computed once and cached.
    if( m_field == null)
      m_field = super.getTimedField( PredefinedTokens.RESOURCE_CONTROLLER_STORE_SPACE_USED );
    return m_field;
  }
  
  
  private NmxField getTotalSpaceUsed() 
    throws ChannelServerException
  {
    try
    {
      // Total space used across the whole store; a StoreException becomes a
      // ChannelServerException.
      return new NmxNumber( getStore().getSpaceUsed() );
    }
    catch( StoreException e )
    {
      throw new ChannelServerException( "No store! Could not calculate values for storeTimeLeft " + e );
    }
  }

  
  public void addDataTriples(NPPacket packet) throws ChannelServerException
  {
    // Reuses the first storage payload in the packet, creating and attaching a binary RDF one only
    // if none is present.
    List  payloads = packet.getPayloadsByName( getPayloadNameForData() );
    RDFPayload  payload = null;
    
    if( payloads == null  ||  payloads.size() == 0 )
    {
      payload = NpPacketFactory.instance().createBinaryRdf( packet.getHeader(), getPayloadNameForData() );
      packet.addPayload( payload );
    }
    else
      payload = (RDFPayload) payloads.get( 0 );

    payload.addTriple( getDataTriple() );
  }

  

  
  /**
   * The metadata triples for this channel
   */
  protected void addMetaDataTriples(MetadataPayload m) 
  {
    NmxField field = getTimedField( PredefinedTokens.RESOURCE_CONTROLLER_STORE );
    m.addPartWithLabel( field, getField(), PredefinedTokens.LABEL_CONTROLLER_STORE_SPACE_USED );
    // Declared with this instrument's controller state-of-health band and the same payload name
    // getPayloadNameForData returns.
    m.addTypeBandPayload( getField(), PredefinedTokens.NMX_TYPE_SPACE_USED, new BandId( MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER ), PredefinedTokens.PAYLOAD_SOH_STORAGE );
  }
 
}
