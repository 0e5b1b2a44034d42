/*
 * Serves the current system time as an on-demand channel. Each addDataTriples call reads the
 * clock, writes the formatted text into one cached triple, and appends that triple to the packet's
 * on-demand data payload, creating and attaching the payload first if the packet has none.
 * addMetaDataTriples describes the same resource: its band and payload, its place under the
 * controller resource with a time type and label, and an is-on-demand flag set to true.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.DateFormats;

import java.util.List;

public class CurrentTimeChannelServer
  extends AbstractChannelServer
{

  private Triple m_triple;
  private NmxField m_field;
  private NmxField m_payloadName;

  public CurrentTimeChannelServer(final NmxField prefix)
  {
    super(prefix);
  }
  
  public boolean isOnDemand()
  { 
    return true;
  }

  /**
   * Caches the constant on the first call; later calls return the same field.
   */
  public NmxField getPayloadNameForData()
  {
  if (m_payloadName == null)
    m_payloadName = PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND;
    
    return m_payloadName;
  }
  
  
  protected NmxField getField()
  {
    if (m_field == null)
      m_field = PredefinedTokens.RESOURCE_CURRENT_TIME;
    return m_field;
  }
  
  
  /**
   * The first call builds the triple; every later call reuses that same Triple instance and only
   * swaps its object for a fresh reading, so each call reflects the clock at that moment.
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
        PredefinedTokens.RESOURCE_CURRENT_TIME,
        PredefinedTokens.RDF_VALUE,
        getValue(),
        true
        );
  }


  /**
   * Formats System.currentTimeMillis() with the shared ISO 8601 no-zone formatter and turns the
   * text into a field through NmxFieldFactory.load.
   */
  public NmxField getValue()
  {
    final String currentTime = DateFormats.getISO8601NoZone().format(System.currentTimeMillis());
    return NmxFieldFactory.load(currentTime);
  }

  
  /**
   * Only the first payload with the data name is used, and it must be an RDFPayload or the cast
   * throws ClassCastException.
   */
  public void addDataTriples(final NPPacket packet)
  {
    final 
    List list = packet.getPayloadsByName(getPayloadNameForData());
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
    
    payload.addBandPayload(
        PredefinedTokens.RESOURCE_CURRENT_TIME, 
        new BandId(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER), 
        PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND
        );
        
    payload.addPartOfTypeWithLabel(
        PredefinedTokens.RESOURCE_CONTROLLER, 
        PredefinedTokens.RESOURCE_CURRENT_TIME, 
        PredefinedTokens.NMX_TYPE_TIME, 
        PredefinedTokens.LABEL_CURRENT_TIME
        );
  
    final NmxField defaultObject = new NmxBoolean(true);
    payload.addTriple(
        PredefinedTokens.RESOURCE_CURRENT_TIME,
        PredefinedTokens.NMX_TERMS_IS_ON_DEMAND,
        defaultObject
        );
  }
}
