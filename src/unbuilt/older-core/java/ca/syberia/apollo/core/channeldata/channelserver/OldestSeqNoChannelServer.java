/*
 * Reports the oldest sequence number held for one band, as one of several channels told apart by
 * an integer index. The index is folded into the data payload name, the triple subject, the
 * extension header's channel name and the metadata resource, so servers with different indexes
 * build different names. On each addDataTriples call the value is looked up in the store
 * acquisition band map and written into a single cached triple; a payload created by that call
 * also gets an extension header naming the channel. The channel is not on demand.
 */
package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

public class OldestSeqNoChannelServer
  extends AbstractChannelServer
{

  private Triple m_triple;
  private final int m_index;
  private final BandId m_bandId;
  
  private NmxField m_field;
  private NmxField m_payloadName;
  private NmxField m_payloadForMeta;
  
	/**
	 * index selects the packet stream; bandId is the band whose oldest sequence number is read and
	 * whose text starts the metadata label.
	 */
	public OldestSeqNoChannelServer(final NmxField prefix, final int index, final BandId bandId)
  {
    super(prefix);
    m_index = index;
    m_bandId = bandId;
  }

	public NmxField getPayloadNameForMeta()
	{
    if (m_payloadForMeta == null)
      m_payloadForMeta = PredefinedTokens.PAYLOAD_META;

    return m_payloadForMeta;
	}

  /**
   * Built once from the packet stream payload token and the index, then cached.
   */
  public NmxField getPayloadNameForData()
  {
    if (m_payloadName == null)
      m_payloadName = new IndexedToken(
          PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM,
          getIndex()
      );

    return m_payloadName;
  }

  protected int getIndex()
  {
    return m_index;
  }

  protected BandId getBandId()
  {
    return m_bandId;
  }


 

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
   * Cached indexed token; it is the triple subject and, through the inherited getChannelId, the
   * subject of the channel id.
   */
  protected NmxField getField()
  {
    if (m_field == null)
      m_field = new IndexedToken(
          PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM,
          getIndex()
          );

    return m_field;
  }
  

  public boolean isOnDemand()
  { 
	  return false;
  }

  
  /**
   * getBandAcquistionMap throws IllegalArgumentException when no map is available, so that case
   * surfaces here rather than as a value.
   */
  public NmxField getValue()
  {
	  return getOldestSequenceNumber(getBandAcquistionMap(), getBandId());
  }

  /**
   * @return the oldest sequence number of the band, or 0 when the map reports Long.MAX_VALUE.
   */
  private NmxNumber getOldestSequenceNumber(final BandAcquisitionMap bandMap, final BandId bandId)
  {
    NmxNumber  oldestSeqNum =  bandMap.getOldestSequenceNumber(bandId);
    
    // For example, a map answer of Long.MAX_VALUE is sent as 0; any other number passes through
    // unchanged.
    if (oldestSeqNum.longValue() == Long.MAX_VALUE)
      return oldestSeqNum = new NmxNumber(0);
      
    return oldestSeqNum;
  }
	
	/**
	 * Uses the indexed PacketStream oldest seqno token as the channel name
	 * in the payload's extension header.
	 */
	private void addExtendHeader(final NpHeader header, final Payload payload)
	{
		final NmxField packetStream = 
        new IndexedToken(
        		PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO,
            getIndex());
			
		payload.addExtensionHeader(
				new ExtensionHeader(
						header,
						new Triple(
								PredefinedTokens.NMX_TERMS_CHANNEL_NAME,
								packetStream,
								false)));
	}
	

  public void addDataTriples(final NPPacket packet)
  {
    final 
    List list = packet.getPayloadsByName(getPayloadNameForData());
    RDFPayload  payload = null;
    
    
    // look for the indexed PacketStream payload, creating it if absent
    if ((list == null) || (list.size() == 0)) {
      payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
      
      // Only a payload created here gets the extension header; one already in the packet is used
      // as found.
      addExtendHeader(packet.getNpHeader(), payload);
      
      packet.addPayload(payload);
    }
    else
      payload= (RDFPayload)list.get(0);

    payload.addTriple(getDataTriple());
  }
  
  
  protected void addMetaDataTriples(final MetadataPayload payload) 
  {
    
    final Token packetStreamOldestSeqNumDetails = 
      new IndexedToken(
          PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS,
          getIndex()
          );
    // The label is the band id's text, then ": ", then the predefined sequence number label.
    payload.addPartOfTypeWithLabel(
        packetStreamOldestSeqNumDetails,
        getField(),
        PredefinedTokens.NMX_TYPE_SEQNUM,
        new StringBuffer().append(getBandId()).append(": ").
        append(PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM).toString()
    );              
    
  }
}
