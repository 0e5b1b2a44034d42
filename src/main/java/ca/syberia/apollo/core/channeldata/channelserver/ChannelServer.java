package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;

/**
 * A publisher of one channel's metadata and values. Registries key it by getChannelId and, for
 * local instruments, by getType plus getTypeIndex. Metadata goes into a MetadataPayload and values
 * into an RDFPayload. The metadata-changed flag tells publishers whether metadata must be resent.
 */
public interface ChannelServer {
    
	/**
	 * Specifies whether this channel server should only be published on demand
	 */
	public boolean isOnDemand();
	
    /**
     * @return the name of the payload.
     */
    public NmxField getPayloadNameForData();

    /**
     * Add metadata for this channel to the payload object
     * 
     * @param metaPayload
     *            an empty payload object that is supplied by the client. The
     *            method throws a ChannelServerException if it is not able to
     *            add metadata. This is largely because the underlying code
     *            cannot find resources. These could be geographic resources (not
     *            available) or configuration resources (which resides in a
     *            database).
     * @throws ChannelServerException
     */
    void addMetadata(MetadataPayload metaPayload) throws ChannelServerException;

    /**
     * Add data for this channel server to the payload object
     * 
     * @param rdfPayload
     *            an empty payload object that is supplied by the client.
     * @param timeNano
     *            the nanosecond time for the data
     * @return true if data was actually added
     * @throws ChannelServerException
     */
    boolean addData(long timeNano,RDFPayload rdfPayload) throws ChannelServerException;

    /**
     * Has the channel server metadata changed?
     */
    public boolean isChannelServerMetaChanged();
    
    /**
     * Set the ChannelServerMetaChanged flag.
     */
    void setServerMetaChanged(boolean changed);

    /**
     * Register this channel server with the object passed as the channelSource
     * param.
     */
    boolean registerWithChannelPacketSource(ChannelServerRegistry channelSource);
    /**
     * Unregister with a source.
     */
	public boolean unRegisterWithChannelPacketSource(ChannelServerRegistry packetSource);

    /**
     * Get the channel id. Normally of the form 00a/678
     */
	NmxField getChannelId();
	
    /**
     * Gets the channel's name.   This will normally consist of the
     * data source exposed by the router with a band suffix. Classes may
     * override.
     */
     public NmxField getChannelName();
      
  
     /**
      * Gets the channel's value. Can be null.
      * @throws ChannelServerException
      */
     NmxField getValue() throws ChannelServerException;

     /**
      * Can be used to get the value for a particular time
      * @see #getValue()
      */
     NmxField getValue(long time) throws ChannelServerException;
     
     /**
      * Get the type, or rdf:type for this band so we can group bands
      * together in a meaningful manner.  The type represents the band
      * type and does not specify individual channels within a band type.
      * @return either a PredefinedToken such as NMX_TERMS_BAND_TYPE_MODULE or an NmxUrn(for non-canonical
      * band types)
      */
     NmxField getType();

     /**
      * Gets the index associated with this channel's type.  In most cases there is only ever
      * one instance of a band type in the output stream but sometimes there are more (such as ras).
      * This index is against the band type and not the channel type
      * <br><br>
      * The index may be -1, specifying that there's only one
      * instance of the band.
      */
     int getTypeIndex();
     
     /**
     * Return the instrument id associated with the object.
     */
	InstrumentId getInstrumentId();
}
