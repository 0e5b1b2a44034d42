/*
 * Each addDataTriples call reads the running count from the acquisition data counter and writes it
 * into one reused triple. That triple is appended to the on-demand data payload, which is created
 * from the packet header and attached when absent. The metadata ties the resource to the
 * controller band of this instrument and that payload, places it under the controller resource
 * with its type and label, and flags it as on demand.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.util.GlobalServiceLocator;

import java.util.List;

/**
 * The number of processed time series packets is served "On-demand", so the channel
 * provides the "PAYLOAD_SOH_TINU_ON_DEMAND" payload and marks its resource as on demand.
 * 
 */

public class NumPacketsChannelServer
  extends AbstractChannelServer
{

  private Triple m_triple;

  public NumPacketsChannelServer(final NmxField prefix)
  {
    super(prefix);
  }

  
  public boolean isOnDemand()
  { 
    return true;
  }

  
  public NmxField getPayloadNameForData()
  {
    return PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND;
  }
  
  
  protected NmxField getField()
  {
    return PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET;
  }
  

  /**
   * Builds the triple once; afterwards the same instance is returned with its object replaced by
   * the current count.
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
        true);
  }

  
  /**
   * The global service locator must be an AcquisitionLocator or the cast throws
   * ClassCastException; the counter is read fresh on every call.
   */
  public NmxField getValue()
  {
    final long numPacketProcessed = 
      ((AcquisitionLocator)GlobalServiceLocator.getServiceLocator()).
      getDataCounter().getTimeSeriesPacketsProcessed();
    return new NmxNumber(numPacketProcessed);
  }
  

  /**
   * A packet with no payload of this name gets a new binary RDF payload built from its header;
   * otherwise the first match is reused and must be an RDFPayload.
   */
  public void addDataTriples(final NPPacket packet)
  {
    final  
    List list = packet.getPayloadsByName(getPayloadNameForData());
    RDFPayload  payload = null;
    
    // look for the PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND payload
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
				PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET, 

				new BandId(
						MyInstrumentId.get(), 
						PredefinedTokens.BAND_SOH_CONTROLLER), 
						PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND
		);

		payload.addPartOfTypeWithLabel(
				PredefinedTokens.RESOURCE_CONTROLLER,
				PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET,
				PredefinedTokens.NMX_TYPE_NUM_PACKET,
				PredefinedTokens.LABEL_NUM_TIMESERIES_PACKET);

		// Flags the resource as on demand, in line with isOnDemand returning true.
		final NmxField defaultObject = new NmxBoolean(true);
		payload.addTriple(
				PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET,
				PredefinedTokens.NMX_TERMS_IS_ON_DEMAND,
				defaultObject);

  }
}
