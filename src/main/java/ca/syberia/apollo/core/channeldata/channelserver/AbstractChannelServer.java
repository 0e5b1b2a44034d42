package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.acq.BandAcquisitionMap;
import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.Position;
import ca.syberia.packet.payload.core.MetadataPayload;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;

/**
 * Base channel server whose identity is its channel id alone. equals and hashCode both use only
 * getChannelId, so two servers with the same id are interchangeable as map keys.
 */
public abstract class AbstractChannelServer implements ChannelServer {

	// ------------------------------------------------------
	// static
	// ------------------------------------------------------
	//

	private static final String CHANNEL_CANNOT_BE_NULL 
	= "Channel cannot be null";

	// ------------------------------------------------------
	// member vars.
	// ------------------------------------------------------
	//

	private final NmxField m_channelName;
	private final NmxField m_channelId;

	private final InstrumentId m_instrumentId;

	/**
	 * Has the channel server metadata changed since the last time
	 * that we published?
	 */
	private volatile boolean m_isChannelServerMetaChanged = false;

	// ------------------------------------------------------
	// constructors
	// ------------------------------------------------------
	//

	public AbstractChannelServer(InstrumentId prefix, NmxField channelName) {
	    this(prefix, channelName, true);
	}
	
	/**
	 * Protected Constructor. Registers the channel server only if register is true.
	 */
	protected AbstractChannelServer(InstrumentId prefix, NmxField channelName, boolean register) {
		// The name must be checked before getChannelId builds the id from it. The prefix is not
		// checked here.
		if (channelName==null) {
			throw new IllegalArgumentException(CHANNEL_CANNOT_BE_NULL);
		}
		m_channelName = channelName;
		
		m_instrumentId = prefix;

		// getChannelId is overridable and is called from the constructor. An override therefore
		// runs before subclass fields are set, and must rely only on its arguments.
		m_channelId = getChannelId(prefix, getChannelName());
		// Registering here exposes this object before any subclass constructor has finished.
		// Subclasses that need to be complete first pass false and register afterwards.
		if (register) {
			DataGuruFinder.get().registerChannelServer(getChannelId(), this);
		}
	}

	// ------------------------------------------------------
	// getters/setters
	// ------------------------------------------------------
	//

	public InstrumentId getInstrumentId() {
		return m_instrumentId;
	}
	
	/**
	 * Has the channel server metadata changed?
	 */
	public boolean isChannelServerMetaChanged() {
		return m_isChannelServerMetaChanged;
	}

	/**
	 * Set the ChannelServerMetaChanged flag.
	 */
	public synchronized void setServerMetaChanged(boolean changed) {
		m_isChannelServerMetaChanged = changed;
	}

	/**
	 * Get the id. The id is the data source name + the band name
	 * 
	 * @throws IllegalArgumentException
	 *             if the value field is not valid.
	 */
	public NmxField getChannelId() throws IllegalArgumentException {
		return m_channelId;
	}


	// ------------------------------------------------------
	// Other
	// ------------------------------------------------------
	//

	public NmxField getChannelName() {
		return m_channelName;
    }

    /**
     * Gets the index associated with this channel's type.  In most cases there is only ever
     * one instance of a band type in the output stream but sometimes there are more (such as ras).
     * This index is against the band type and not the channel type
     * <br><br>
     * The index may be -1, specifying that there's only one
     * instance of the band.
     */
    public int getTypeIndex(){
        // -1 means a single instance of the band type. addMetadata writes a type index only when
        // it is above -1.
        return -1;
    }

    /**
     * @return the parent that this channel is declared a part of, or null if none.
     */
	protected abstract NmxField getParentName();

	/**
     * @return the label of the channel. Can be null.
     */
    protected abstract NmxField getLabel();

    /**
     * @return Always return null. Overrider can return the units like "km".
     *         Can be null.
     */
    protected NmxField getUnits() {
        return null; 
    }
    
    /**
     * Return the id. The id can change depending on the channel/band server.
     * It's either DS/band or an IRI.
     */
    protected NmxField getChannelId(NmxField prefix, NmxField channel)
        throws IllegalArgumentException {

        return NmxFieldFactory.makePrefixedField(prefix, channel);
    }


    /**
     * Get the store. Overridden by the unit tests.
     */
    protected Store getStore() throws StoreException {
        return DefaultStoreFinder.get();
    }

    /**
     * Gets the band acquisition map; throws if it is not available.
     */
    BandAcquisitionMap getBandAcquistionMap() {
    	// A missing map is reported by throwing, so callers never receive null.
    	BandAcquisitionMap bandAcquisitionMap = StoreAcquisitionFinder.get().getBandAcquisitionMap();
    	if (bandAcquisitionMap == null) {
    		throw new IllegalArgumentException("BandAcquisitionMap must not be Null!");
    	}
    	return bandAcquisitionMap;
    }
    
    protected Position getLocation() throws ChannelServerException {
        // The position comes from the most recent SOH ARM packet of the local data source. Any
        // failure, including a null packet, is wrapped in ChannelServerException.
        BandId bandId =  BandId.get(DataSource.get(), PredefinedTokens.BAND_SOH_ARM);
        try {
            return getStore().getMostRecentPacket(bandId).getPosition();
        } catch (Exception e) {
            throw new ChannelServerException("Could not get most recent packet for " + bandId.toString(), e);
        }
    }

    /**
     * Kept consistent with equals: both depend only on the channel id.
     */
    public int hashCode() {
    	return getChannelId().hashCode();
    }
    
    public String toString() {
        return getChannelId().getString();

    }
    
    public boolean registerWithChannelPacketSource(ChannelServerRegistry registry) {
    	NmxField channelId = getChannelId();
    	// A null channel id returns false without touching the registry.
    	if (channelId != null) {
        	return registry.registerChannelServer(channelId, this);
    	} else {
    		return false;
    	}
    }
    
    public NmxField getPayloadNameForMeta() {
        return PredefinedTokens.PAYLOAD_META;
    }
    
    public boolean isOnDemand() {
    	return false;
    }

    public boolean unRegisterWithChannelPacketSource(ChannelServerRegistry packetSource) {
    	// A null registry returns false instead of throwing.
    	if (packetSource == null) {
    		return false;
    	} else {
    		return packetSource.unRegisterChannelServer(getChannelId());
    	}
    }

	//---------------------------------------------
	// Metadata handling
	//---------------------------------------------
	//
    public final void addMetadata(MetadataPayload payload)
        throws ChannelServerException {
        // A null payload is ignored and nothing is written.
        if (payload==null) {
            return;
        }
        NmxField channel = getChannelId();
        NmxField parentName = getParentName();
        if (parentName != null) {
        	// The part triple is written only when there is a parent.
        	payload.addPart(parentName, channel);
        }
        payload.addType(channel, getType());
        // A type index is written only for 0 and above, so single-instance bands carry no index.
        if (getTypeIndex() > -1) {
            payload.addTypeIndex(channel, getTypeIndex());
        }
        NmxField units = getUnits();
        if (units != null){
            payload.addTriple(
                TripleFactory.triple(channel,PredefinedTokens.NMX_TERMS_UNITS,units, false));
        }
        NmxField label = getLabel();
        if (label != null){
            payload.addLabel(channel,label);
        } 
        // declares in the metadata that the channel is published on demand only
        if (isOnDemand()) {
            payload.addTriple(TripleFactory.triple(channel, PredefinedTokens.NMX_TERMS_IS_ON_DEMAND, NmxBoolean.TRUE, true));
        }
        // The subclass hook runs last, after all standard triples have been added.
        addMoreMetaDataTriples(payload);
     }

    protected void addMoreMetaDataTriples(MetadataPayload payload) throws ChannelServerException {
        // do nothing
    }
	//---------------------------------------------
	// Data handling
	//---------------------------------------------
	//
   

    /**
     * By default, this routine just calls getValue(). Override it
     * if you are concerned with the time element of the data.
     * 
     * Returns null if no value is available.
     */
    public NmxField getValue(long time) throws ChannelServerException {
        return getValue();
    }
    /**
     * Add a data item to the payload for this channel.
     * <br><br>
     * Default implementation adds an RDF:value triple with the channel name
     * as the subject.
     * 
     * @return true if a value was added
     */
	public final boolean addData(long timeNanos, RDFPayload payload)
			throws ChannelServerException {
		NmxField value = getValue(timeNanos);
		if (value != null) {
			// The subject is the channel name, not the channel id. Whether the object is a literal
			// comes from the value itself.
			Triple triple = TripleFactory.triple(getChannelName(),
					PredefinedTokens.RDF_VALUE,
					value, value.isLiteral());
			payload.addTriple(triple);
			return true;
		} else {
			return false;
		}
	}
	
	//----------------------------------------
	//Utility
	//----------------------------------------

	

	public static NmxField getChannelName(NmxField prefix, BandId bandId) {
		NmxField name;
		// Multi-valued band ids become a MultiField of prefix, data source and band name.
		// Otherwise the band field is appended to the prefix as a URI suffix.
		if (bandId.toField().isMulti()) {
			name = MultiField.get(prefix, bandId.getDataSource(), bandId.getBandName());
		} else {
			name = NmxFieldFactory.addSuffixToUri(prefix, bandId.toField());
		}
		return name;
	}
	
	/**
	 * Only the channel id is used to determine whether two channel servers are equal 
	 */
	public boolean equals(Object obj) {
		// Any ChannelServer implementation, not only subclasses, is equal when its channel id
		// matches.
		if (obj == null || ! (obj instanceof ChannelServer)) {
			return false;
		}
		ChannelServer that = (ChannelServer) obj;
		return this.getChannelId().equals(that.getChannelId());
	}

}
