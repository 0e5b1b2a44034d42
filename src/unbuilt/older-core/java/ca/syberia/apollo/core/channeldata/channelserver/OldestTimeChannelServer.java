/*
 * Reports, for one band, the time of its oldest sequence number, as one of several channels told
 * apart by an integer index. Its structure matches the oldest sequence number server: the same
 * base payload token plus the index names the data payload, and the same indexed channel name goes
 * into the extension header of a newly created payload, while the triple subject and metadata use
 * the time detail token and the time type. getDataTriple, createTriple, getValue and
 * addDataTriples are final, so subclasses cannot change how the value is produced or placed. The
 * channel is not on demand.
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
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;

import java.util.List;

public class OldestTimeChannelServer
  extends AbstractChannelServer
{

  private Triple m_triple;
  private final int m_index;
  private final BandId m_bandId;
  
  private NmxField m_field;
  private NmxField m_payloadName;
  private NmxField m_payloadForMeta;
  
	public OldestTimeChannelServer( final NmxField prefix, final int index, final BandId bandId)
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


 

	/**
	 * The first call creates the triple; later calls return the same instance with its object
	 * overwritten by a fresh lookup.
	 */
	final protected Triple getDataTriple()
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
  
  final protected Triple createTriple()
  {
    return new Triple(
        getField(),
        PredefinedTokens.RDF_VALUE,
        getValue(),
        true
        );
  }
  
  /**
   * Cached indexed token used as the triple subject, as the channel id subject through
   * getChannelId, and as the part added under the indexed details resource in the metadata.
   */
  protected NmxField getField()
  {
    if (m_field == null)
      m_field = new IndexedToken(
           PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME,
          getIndex()
          );

    return m_field;
  }
  

  
	public boolean isOnDemand()
  {
	  return false;
  }

  
  /**
   * Looks up the band map on every call; getBandAcquistionMap throws IllegalArgumentException when
   * none is available. The number from the map is returned as is.
   */
  final public NmxField getValue()
  {
    return getTimeOfOldestSequenceNumber(getBandAcquistionMap(),getBandId());
  }

  private NmxNumber getTimeOfOldestSequenceNumber(final BandAcquisitionMap bandMap, final BandId bandId)
  {
	  return  bandMap.getTimeOfOldestSequenceNumber(bandId);
  }
	
	/**
	 * Uses the indexed PacketStream oldest seqno token as the channel name
	 * in the payload's extension header.
	 */
	private void addExtendHeader(final NmxHeader header, final Payload payload)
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
	

	public final void addDataTriples( final NPPacket packet)
  {
    final 
    List list = packet.getPayloadsByName(getPayloadNameForData());
    RDFPayload  payload = null;
    
    
    // look for the indexed PacketStream payload, creating it if absent
    if ((list == null) || (list.size() == 0)) {
      payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), getPayloadNameForData());
      
      // Only a newly created payload gets the channel-name extension header, built from the
      // packet's header.
      addExtendHeader(packet.getHeader(), payload);
      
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
    // The label is the band id's text followed by ": " and the predefined time label.
    payload.addPartOfTypeWithLabel(
        packetStreamOldestSeqNumDetails,
        getField(),
        PredefinedTokens.NMX_TYPE_TIME,
        new StringBuffer().append(getBandId()).append(": ").
        append(PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME).toString()
    );
  }
}
