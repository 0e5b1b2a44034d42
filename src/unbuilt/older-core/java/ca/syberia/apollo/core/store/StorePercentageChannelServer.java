/*
 * Reports the percentage of the store in use as an on-demand state-of-health channel. getValue
 * asks the store for its percent used each time it is called. The triple carrying that value is
 * built once, and later reads only replace its object. addDataTriples places the triple in the
 * packet's on-demand storage payload, creating that payload when it is missing. addMetaDataTriples
 * declares the channel as part of the store, with a percentage unit and type.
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

public class StorePercentageChannelServer 
  extends AbstractChannelServer
{
  /**
   * Cached value triple, created on the first data read and updated in place afterwards.
   */
  private Triple m_triple;
  private NmxField m_field;
  private NmxField m_dataPayload;

  public StorePercentageChannelServer(NmxField prefix)
  {
    super(prefix);
  }
  
  protected NmxField getField()
  {
    // Timed field for the percentage-used resource, computed once and cached.
    if( m_field == null)
      m_field = getTimedField( PredefinedTokens.RESOURCE_CONTROLLER_STORE_PERCENTAGE_USED );
    return m_field;
  }
  
 

   
  /**
   * This channel server is on demand.
   */
  public boolean isOnDemand()
  {
    return true;
  }
  
  public NmxField getPayloadNameForMeta() {
    return PredefinedTokens.PAYLOAD_META;
  }

  protected Triple getDataTriple() throws ChannelServerException {
    updateValue();
    return m_triple;
  }

  /**
   * Creating the triple already reads the value, so the early return avoids a second store query
   * on the first call.
   */
  private void updateValue() throws ChannelServerException {
    if(m_triple == null) {
      m_triple = createTriple();
      return;
    }
    
    m_triple.setObject(getValue());
  }
  
  
  /**
   * get the value of this channel: the percentage of the store in use.
   * @throws ChannelServerException
   */
  public NmxField getValue()
      throws ChannelServerException
  {
    try
    {
      // A StoreException is rethrown as ChannelServerException, the only checked type the callers
      // declare.
      return new NmxNumber( getStore().percentUsed() );
    }
    catch(StoreException e) 
    {
      throw new ChannelServerException( "No store! Could not calculate values for storeTimeLeft " + e );
    }
  }

  
  /**
   *  data payload
   */
  public NmxField getPayloadNameForData()
  {
    if( m_dataPayload == null )
      m_dataPayload = PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND;
      
    return m_dataPayload;
  }


  protected Triple createTriple()
      throws ChannelServerException
  {
   return new Triple( getField(), PredefinedTokens.RDF_VALUE, getValue(), true );
  }


  public void addDataTriples(NPPacket packet) throws ChannelServerException
  {
    // The first existing payload with the on-demand name is reused; a binary RDF payload is
    // created and attached only when none exists.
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
    m.addPartWithLabel( field, getField(), PredefinedTokens.LABEL_STORE_PERCENTAGE_USED );
    // Unit triple marking the value as a percentage, alongside the type declared on the next line.
    m.addTriple( getField(), PredefinedTokens.NMX_TERMS_UNITS, PredefinedTokens.NMX_UNIT_PERCENTAGE );
    // The payload name given here matches getPayloadNameForData, under this instrument's
    // controller state-of-health band.
    m.addTypeBandPayload( getField(), PredefinedTokens.NMX_TYPE_PERCENTAGE, new BandId( MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER ), PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND );
  }
}
