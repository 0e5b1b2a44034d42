/*
 * Reports the JVM's free heap as a system channel that is not on demand. Each addDataTriples call
 * reads Runtime.freeMemory, writes it into one cached triple, and appends it to the packet's
 * PAYLOAD_SYSTEM payload, which is created and attached when missing. The metadata makes the
 * free-memory resource a labelled part of the memory resource and binds it to its type, the
 * controller band of this instrument and the system payload.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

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

import java.util.List;

public class FreeMemoryChannelServer
  extends AbstractChannelServer
{

  private Triple m_triple;

  public FreeMemoryChannelServer( final NmxField prefix)
  {
    super(prefix);
  }
  
  
  public NmxField getPayloadNameForData()
  {
    return PredefinedTokens.PAYLOAD_SYSTEM;
  }
  
  
  /**
   * The first call creates the triple; later calls keep the same instance and replace only its
   * object with a new reading.
   */
  protected Triple getDataTriple()
  {
    updateValue();
    return m_triple;
  }
  

  private void updateValue()
  {
    if (m_triple == null)
      m_triple= createTriple();
    else
      m_triple.setObject(getValue());
  }
  
  
  protected Triple createTriple()
  {
    return new Triple(
        getField(),
        PredefinedTokens.RDF_VALUE,
        getValue(),
        true
        );
  }


  /**
   * The same resource is the triple's subject and, through the inherited getChannelId, the subject
   * of the channel id.
   */
  protected NmxField getField()
  {
    return PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE;
  }
  

  /**
   * Runtime.freeMemory gives the free bytes within the heap the JVM has currently allocated, so
   * the number can rise or fall between calls.
   */
  public NmxField getValue()
  {
    return new NmxNumber(java.lang.Runtime.getRuntime().freeMemory());
  }


  public void addDataTriples(final NPPacket packet)
  {
    
  final List list   =   packet.getPayloadsByName(getPayloadNameForData());
    RDFPayload  payload = null;
    
    
    // look for the data payload, creating it if absent
    if ((list == null) || (list.size() == 0)) {
      payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
      packet.addPayload(payload);
    }
    else
      payload= (RDFPayload)list.get(0);

    payload.addTriple(getDataTriple());
  }

  
  protected void addMetaDataTriples(final MetadataPayload payload)
  {
    payload.addPartWithLabel( 
        PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY,
        PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE,
        PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_FREE
        );
    
    payload.addTypeBandPayload(
        PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE, 
        
        PredefinedTokens.NMX_TYPE_FREE_MEMORY,
        new BandId(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER), 
        PredefinedTokens.PAYLOAD_SYSTEM
        );
  }
}
