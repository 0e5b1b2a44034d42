package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.TimedNmxField;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;

import java.util.List;

//////////////////////////////////////////////////////////////////////////////////
/**
 * The Abstract ChannelServer that creates two essential elements:
 *  1) the "ChannelId" that is a combination of both "Sbject" and "Values"--the time elements
 *     could be dealt with by extracting from the packet headers.
 * 2) This "ChannelId" is used by the client at an upper level to register with
 *     the specific channel for receiving the updated data with the ChannelId.
 * 
 **/
 // ------------------------------------------------------------------------------//
public abstract class AbstractChannelServer implements ChannelServer
{

  /**
   * HTTP_PREFIX and SLASH are protected so subclasses can build names from them; nothing in this
   * class reads them.
   */
  protected static final String HTTP_PREFIX = "http://";
  protected static final String SLASH = "/";

  /**
   * Written through a synchronized setter but read without a lock by isChannelServerMetaChanged().
   */
  private volatile boolean m_isChannelServerMetaChanged = false;
  private final NmxField m_prefix;
  private NmxField m_channelId; 

  public AbstractChannelServer(final NmxField prefix)
	{
		m_prefix = prefix;
	}
  
	protected NmxField getPrefix()
	{
    return m_prefix;
	}

	public boolean isChannelServerMetaChanged()
	{
    return m_isChannelServerMetaChanged;
	}
	
	public synchronized void setServerMetaChanged(final boolean isChannelServerMetaChanged)
	{
    m_isChannelServerMetaChanged = isChannelServerMetaChanged;
	}
	
	
	/**
	 * @param time stamp field such as SOH_CURRENT_TIME.
	 * @return timed field, the non-register version.
	 * @see {@link TimedNmxField#getTimedField(NmxField)}.
   * @see {@link TimedNmxField}
	 * 
	 **/
	protected NmxField getTimedField(NmxField field)
	{
	  return TimedNmxField.getTimedField(field);
	}
	

  /**
   * @param field the time field
   * @param time value 
   * @return timed token, the non-register version.
   * @see {@link TimedNmxField#getTimedToken(NmxField, int)}.
   * @see {@link TimedNmxField}
   * 
   **/
	protected NmxField getTimedToken(NmxField field, int time)
	{
	  return TimedNmxField.getTimedToken(field, time);
	}
	
	
	/**
	 * The id is built on first use from the subclass's getField() and then cached, so getField()
	 * is consulted only once. If it returns null the exception propagates and nothing is cached,
	 * so the next call tries again.
	 */
	public NmxField getChannelId() throws IllegalArgumentException
	{
		if  (m_channelId == null)
			m_channelId = getChannelId(getField());
	  
		return m_channelId;
	}
	
	
  /**
   * @return ChannelId that is essentially a form of "PrefixedTriple".
   * Prefix + Subject + Value + isUid
   * 
   * The "Subject" is made up of "chan+resource+unid+timetruncated" or "chan+band+unid+time".
   * The "Value"   is  "chan" or "time".
   * @param field as the "Subject".
   * @see {@link TimedNmxField}
   * @throws IllegalArgumentException
   * 
   **/
	protected NmxField getChannelId(final NmxField field) throws IllegalArgumentException
	{
		if (field == null)
			throw new IllegalArgumentException("subject should not be null");

		// Only the subject field of the triple is kept. The object is null and the value type
		// comes from getValueType(), which subclasses may override.
		final PrefixedTriple prefixedTriple = new PrefixedTriple(getPrefix(),field, getValueType(),null,true); 
	
		return prefixedTriple.getSubjectField();
	}
	
	
	/**
	 * Determine the field of the channelId.
	 * 
	 **/
	abstract protected NmxField  getField () ;
	
	
	/**
	 * @return a hook to rePackage the "DefaultStoreFinder.getStore()"
	 */
	protected Store getStore() throws StoreException
	{
		return DefaultStoreFinder.get();
	}
	
	
	/**
	 * 
	 * @return the "Value" type
	 * @see {@link #getChannelId()}
	 */
	protected NmxField getValueType() 
	{
		return PredefinedTokens.RDF_VALUE;
	}
	
	
	/**
	 * @see {@link BandAcquisitionMap}
	 * @see {@link StoreAcquisitionFinder}
	 *  
	 */
	public BandAcquisitionMap getBandAcquistionMap()
	{
	  // A missing map is reported as IllegalArgumentException, not null, so callers such as the
	  // oldest-seqno and oldest-time servers never get a null map.
	  final BandAcquisitionMap bandAcquisitionMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
		if (bandAcquisitionMap == null) {
			throw new IllegalArgumentException("BandAcquisitionMap must not be Null!");
		}
		return bandAcquisitionMap;	
	}
	
	
	
	/**
	 * @return the most recent "mapLocation" by getting the most recent lattitude and longtitude
	 *         from the most recent packet. 
	 */
	protected MapLocation getLocation() throws ChannelServerException
	{

	  // The location always comes from the SOH_ARM band of DataSource.get(), whatever channel this
	  // server serves.
	  final BandId bandId = new BandId(DataSource.get(), PredefinedTokens.BAND_SOH_ARM);
    
	
		// Every exception, including a null most-recent packet or location lookup failure, becomes
		// a ChannelServerException. The band id and the cause text are appended with no separator
		// between them.
		try {
		   return getStore().getMostRecentPacket(bandId).getLocation();
		  } catch (final Exception e) { 
	    throw new ChannelServerException( new StringBuffer()
	    .append("Exception! Could not get most recent packet for ")
	    .append(bandId.toString())
	    .append(e)
	    .toString());
		}
	}

	
	
	/**
	 * Hashing forces the lazy channel-id lookup, so it throws if getField() returns null.
	 */
	public int hashCode()
	{
		return getChannelId().hashCode() ;
	}
	
	
	public String toString()
	{
		return getChannelId().getString();
	}
	
	
	/**
	 * How to register to a packet server. 
	 */
	public boolean registerWithChannelPacketSource(final ChannelServerRegistration packetSource) 
	{
		// The second getChannelId() call returns the cached value, so the id is built only once.
		if (this.getChannelId() != null)
		  return packetSource.registerChannelServer(getChannelId(), this);
	  
			return false;
	}


  /**
   * Working with "MetaDataTriple". The Valid Payload Name field is defined by ChannelServer, here
   * we use the DefaultName {@link PredefinedTokens#PAYLOAD_META}. 
   *    
   * Since some ChannelServers would handle the meta data by themselves,
   * the payload for meta might not be needed, or a new payload should be created, 
   * the method provide the entrance to allow offer a new payload name for meta.

   * 
   * @return the "PAYLOAD_META" by default, otherwise the ChannelServerName.
   */
	public NmxField getPayloadNameForMeta()
	{
	  return PredefinedTokens.PAYLOAD_META;
	}
	

	public boolean isOnDemand()
	{
	  return false;
	}
	
	
	public boolean unRegisterWithChannelPacketSource(  final ChannelServerRegistration packetSource)
	{
		// A null source is treated as "not unregistered" rather than an error.
		if (packetSource == null)
			return false;
		else
		  return packetSource.unRegisterChannelServer(getChannelId());
	}
	
	
	
	/**
	 * Add the "Meta" in the Payload which is Default "PAYLOAD_META" payload.
	 * 
	 * @throws ChannelServerException
	 * @param packet
	 * @see #addMetaDataTriples(MetadataPayload)
	 * 
	 */
	public final void addMetaDataTriples( final NPPacket packet) throws ChannelServerException
	{
	  // A null packet is ignored without adding any metadata.
	  if (packet == null)
			return;

	  // look for the "META" 
    List metaList = packet.getPayloadsByName(getPayloadNameForMeta());
    MetadataPayload meta = null;
    
    // When several payloads carry the meta name, only the first one receives triples. A new
    // payload is marked zipped before it is attached.
    if (metaList == null || metaList.size() == 0) {
      meta = new MetadataPayload(packet.getHeader(),getPayloadNameForMeta());
      meta.setZipped(); //Must Have.
      packet.addPayload(meta);
    }
    else { 
      meta = (MetadataPayload) metaList.get(0);
    }
    addMetaDataTriples(meta);
	}
	
	
  /**
   * Add the "Meta" in the "MetadataPayload".
   * 
   * @see {@link MetadataPayload}
   * @param payload
   * @throws ChannelServerException
   */
	abstract protected void addMetaDataTriples(final MetadataPayload payload) throws ChannelServerException;
}
