/*
 * Reports the store's recording status as an on-demand channel whose value is one of five status
 * tokens chosen from the store condition checks. None of these methods throws a checked exception.
 * The value triple is built with the last constructor flag false, where the numeric store channels
 * pass true. The triple is created on the first read, and later reads only update its object.
 * addMetaDataTriples describes the channel and also gives every status token a label and a
 * severity, so whichever token arrives can be shown and graded.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

/**
 * Recording Status reports the store's:
 *    (a) existence and readiness
 *    (b) if its reindexing
 *    (c) if its read-only
 */

public class StoreRecordingStatusChannelServer 
  extends AbstractChannelServer
{
  /**
   * Cached status triple, null until getDataTriple first runs.
   */
  private Triple m_triple;
  private NmxField m_field;
  
 

  public StoreRecordingStatusChannelServer(NmxField prefix)
  {
    super(prefix);
  }

  public NmxField getPayloadNameForMeta() 
  {
    return PredefinedTokens.PAYLOAD_META;
  }

  protected Triple getDataTriple() 
  {
    updateValue();
    return m_triple;
  }

  
  /**
   * The first call creates the triple, which already evaluates the status, so it returns without
   * checking the conditions again.
   */
  private void updateValue() 
  {
    if(m_triple == null) 
    {
      m_triple = createTriple();
      return;
    }
    
    m_triple.setObject( getValue() );
  }

  

  protected Triple createTriple()
  {
   return new Triple( getField(), PredefinedTokens.RDF_VALUE, getValue(), false );
  }
  
  /**
   * This channel server is on demand.
   */
  public boolean isOnDemand()
  {
    return true;
  }

  /**
   * get the value of this channel: the store's recording status.
   */
  public NmxField getValue() 
  {
    return getStoreStatus();
  }
  
  /**
   *  data payload
   */
  public NmxField getPayloadNameForData()
  {
    return PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND;
  }

  protected NmxField getField()
  {
    // Timed field for the recording-status resource, computed once.
    if( m_field == null)
      m_field = super.getTimedField( PredefinedTokens.RESOURCE_CONTROLLER_STORE_RECORDING_STATUS );
    return m_field;
  }
  
 
  /**
   * Checks run in priority order: no store, read-only, ready (recording), reindexing, and
   * otherwise not ready. For example, a store that exists, is not read-only, is not ready and is
   * reindexing gives REINDEXING. A store that is both read-only and ready gives READ_ONLY, because
   * read-only is tested first.
   */
  private NmxField getStoreStatus()
  {
    boolean storeValid = StoreExists.is();
    // Readiness is read before the existence test, so it is queried even when there is no store.
    boolean storeReady = StoreReady.is();
    
    if( !storeValid )
      return PredefinedTokens.NMX_STORE_STATUS_NO_STORE;
    if( storeValid && StoreReadOnly.is() )
      return PredefinedTokens.NMX_STORE_STATUS_READ_ONLY;
    if( storeValid && storeReady )
      return PredefinedTokens.NMX_STORE_STATUS_RECORDING;
    if( storeValid && !storeReady && StoreReindexing.is() )
      return PredefinedTokens.NMX_STORE_STATUS_REINDEXING;
    
    return PredefinedTokens.NMX_STORE_STATUS_NOT_READY;
  }

  public void addDataTriples(NPPacket packet)
  {
    // Reuses the first on-demand storage payload in the packet, creating and attaching one only if
    // none exists.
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
    // The band and payload are declared with this instrument's controller state-of-health band and
    // the same payload name getPayloadNameForData returns.
    m.addBandPayload( getField(), new BandId( MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER ), PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND );
    
    NmxField strstat = getTimedField( PredefinedTokens.RESOURCE_CONTROLLER_STORE );
    m.addPartOfTypeWithLabel( strstat, getField(), PredefinedTokens.NMX_TYPE_STORE_STATUS, PredefinedTokens.LABEL_STORE_STATUS );
    
    // Marks the field as on demand with a boolean true, matching isOnDemand.
    NmxField defaultObject = new NmxBoolean( true );
    m.addTriple( getField(), PredefinedTokens.NMX_TERMS_IS_ON_DEMAND, defaultObject );
      
    // One label for each of the five tokens getStoreStatus can return.
    m.addLabel( PredefinedTokens.NMX_STORE_STATUS_READ_ONLY, PredefinedTokens.LABEL_STORE_STATUS_READ_ONLY );
    m.addLabel( PredefinedTokens.NMX_STORE_STATUS_RECORDING, PredefinedTokens.LABEL_STORE_STATUS_RECORDING );
    m.addLabel( PredefinedTokens.NMX_STORE_STATUS_REINDEXING, PredefinedTokens.LABEL_STORE_STATUS_REINDEXING );
    m.addLabel( PredefinedTokens.NMX_STORE_STATUS_NO_STORE, PredefinedTokens.LABEL_STORE_STATUS_NO_STORE );
    m.addLabel( PredefinedTokens.NMX_STORE_STATUS_NOT_READY, PredefinedTokens.LABEL_STORE_STATUS_NOT_READY );
    
    // Severities: recording is OK, read-only is a warning, and not ready, no store and reindexing
    // are errors.
    m.addTriple( PredefinedTokens.NMX_STORE_STATUS_READ_ONLY, PredefinedTokens.NMX_TERMS_SEVERITY, PredefinedTokens.NMX_TERMS_SEVERITY_WARNING);
    m.addTriple( PredefinedTokens.NMX_STORE_STATUS_RECORDING, PredefinedTokens.NMX_TERMS_SEVERITY, PredefinedTokens.NMX_TERMS_SEVERITY_OK);

    m.addTriple( PredefinedTokens.NMX_STORE_STATUS_NOT_READY, PredefinedTokens.NMX_TERMS_SEVERITY, PredefinedTokens.NMX_TERMS_SEVERITY_ERROR);
    m.addTriple( PredefinedTokens.NMX_STORE_STATUS_NO_STORE, PredefinedTokens.NMX_TERMS_SEVERITY, PredefinedTokens.NMX_TERMS_SEVERITY_ERROR);
    m.addTriple( PredefinedTokens.NMX_STORE_STATUS_REINDEXING, PredefinedTokens.NMX_TERMS_SEVERITY, PredefinedTokens.NMX_TERMS_SEVERITY_ERROR);

  }
}
