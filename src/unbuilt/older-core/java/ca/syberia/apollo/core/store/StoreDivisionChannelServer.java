/*
 * Publishes the space used by one store division, read for that division's band, as a regularly
 * sent (not on-demand) state-of-health channel. getValue asks the store each time it is called.
 * The result goes into a triple whose subject is a timed token built from the division index. That
 * triple is built once, and later reads only replace its object. addDataTriples puts the triple
 * into the packet's storage payload, creating that payload if the packet has none.
 * addMetaDataTriples records the channel as part of its division, labelled with the band id.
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

public class StoreDivisionChannelServer 
  extends AbstractChannelServer
{
  /**
   * Cached value triple: null until the first data read, then reused with its object overwritten
   * on each later read.
   */
  private Triple  m_triple;
  /**
   * Division index; it is combined into both the field token and the division token, so each
   * division gets its own subjects.
   */
  private final int m_index;
  private final BandId m_bandId;
  private NmxField m_channelId;
  private NmxField m_field;
  private NmxField m_payloadName;
  private NmxField m_payloadForMeta;
  
 

  public StoreDivisionChannelServer(NmxField prefix, int index, BandId bandId)
  {
    super(prefix);
    m_bandId = bandId;
    m_index = index;
  
  }

 
 

  public NmxField getPayloadNameForMeta()
  {
    // Lazily falls back to the shared meta payload name; the field is only ever set here.
    if ( m_payloadForMeta == null )
      m_payloadForMeta = PredefinedTokens.PAYLOAD_META;
    return m_payloadForMeta;
  }

  public NmxField getPayloadNameForData()
  {
    if ( m_payloadName == null )
      m_payloadName = PredefinedTokens.PAYLOAD_SOH_STORAGE;
    return m_payloadName;
  }

  protected Triple getDataTriple()
      throws ChannelServerException

  {
    updateValue();
    return m_triple;
  }

  
  /**
   * The first call builds the triple, which already reads the value, so it returns early instead
   * of querying the store a second time.
   */
  private void updateValue() throws ChannelServerException
  {
    if( m_triple == null)
    {
      m_triple = createTriple();
      return;
    }
    
    m_triple.setObject( getValue() );
  }

  
  public NmxField getChannelId()
  {
    // After the first call the cached id is returned without asking the superclass again.
    if( m_channelId == null)
    {
      m_channelId =  super.getChannelId(); 
    }
    return m_channelId;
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
  
  public void addDataTriples(NPPacket packet)
      throws ChannelServerException
  {
    // Reuses the first payload with this data name, so several channels filling one packet share a
    // single payload; a new binary RDF payload is made only when none is found.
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
   * get the value of this channel: the space used by this division's band.
   * @throws ChannelServerException
   */
  public NmxField getValue()
      throws ChannelServerException
  {
     return getSpaceUsedForBand();
  }
  
  
  protected NmxField getField()
  {
    if( m_field == null)
    {
      // Token for the division's space-used resource combined with the index, built once and
      // cached.
      m_field = getTimedToken( PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED, getIndex() );
    }
    return m_field;
  }
  
  
  private NmxField getSpaceUsedForBand() 
    throws ChannelServerException
  {
    return new NmxNumber( getSpaceUsed() );
  }


  protected BandId getBandId() {
    return m_bandId;
  }


  protected int getIndex() {
    return m_index;
  }
  
  private long getSpaceUsed()
    throws ChannelServerException
  {
    try
    {
      // The store's checked StoreException is rewrapped so callers only deal with
      // ChannelServerException.
      return getStore().getSpaceUsed( getBandId() );
    }
    catch( StoreException e )
    {
      throw new ChannelServerException( "No store! Could not calculate values for storeTimeLeft " + e );
    }
  }
  
  

  /**
   * The metadata triples for this channel
   */
  protected void addMetaDataTriples(MetadataPayload m) 
  {
    NmxField division = getTimedToken( PredefinedTokens.RESOURCE_CONTROLLER_STORE_DIVISION, getIndex() );
    // The label is the band id, a colon, then the predefined space-used label text.
    m.addPartWithLabel( division, getField(), getBandId()+":"+PredefinedTokens.LABEL_CONTROLLER_STORE_DIVISION_SPACE_USED );
    // Type, band and payload are declared with this instrument's controller state-of-health band,
    // not the division's own band, and with the same payload name as getPayloadNameForData.
    m.addTypeBandPayload( getField(), PredefinedTokens.NMX_TYPE_SPACE_USED, new BandId( MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER ), PredefinedTokens.PAYLOAD_SOH_STORAGE );
  }
 
}
