package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReady;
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

import java.io.IOException;
import java.util.List;

/**
   StoreChannelServer
   <p/>
   Description: Provide resturce-controller:sensor-board-1:store
   and resource-controller-1:sensor-board-1:store-time-left
   <p/>
   Details: The store resurce only provides the static metadata
   regarding the store resource for the resource-controller-1.
   <p/>
   Due to the number of states (alarms) attached to the store its
   difficult to implement the store channel server as a "onDemand"
   or polling based channel server.  Thus a passive based approach is
   used by producing a triple stream of events.
   <p/>
   To use a "onDemand" behavior towards the store resource, the
   time-left resource is used and it is easily implemented
   as a "onDemand" or polling channel server.
   <p/>
   See StoreChannelServer for additional details
   <p/>
*/
public class StoreTimeLeftChannelServer extends AbstractChannelServer
{
    /**
     * Measured in milliseconds against System.currentTimeMillis. Between refreshes the cached
     * hours value is reused instead of asking the store again.
     */
    private static final int STORE_REFRESH_RATE = 60000;  // try to only refresh every minute

    private Triple    m_triple;
    private NmxField m_field;
    private NmxField m_dataPayload;
    /**
     * Long.MIN_VALUE means the value has never been computed. calculateTimeLeft tests for it
     * explicitly before subtracting.
     */
    private long     m_storeTimeRemainingLastUpdate = Long.MIN_VALUE;

    /**
     * Last computed hours value. It is only meaningful once m_storeTimeRemainingLastUpdate is no
     * longer Long.MIN_VALUE.
     */
    private double timeRemaining;
    
    /**
     * create a new FieldFactory rooted at the root specified
     * @param root
     */
    public StoreTimeLeftChannelServer (NmxField root)
    {
        super (root);
    }

    /**********************************************************************
     * AbstractChannelServer overrides
     */
    /**
       return the field of this channel, created on first use
       and cached afterwards.
     */
    protected NmxField getField()
    {
        // Built on first use, after which the same field instance is always returned. createTriple
        // and addMetaDataTriples both use it as the subject.
        if (m_field == null)
            m_field = getTimedField (PredefinedTokens.RESOURCE_CONTROLLER_STORE_TIME_LEFT);

        return m_field;
    }
    
    /**
       indicate this channel server is a polling channel
     */
    public boolean isOnDemand()
    {
        // Returning true marks this as a polling channel, so the value is computed when asked for
        // rather than pushed as events.
        return true;
    }
    
    /**
       return the NdrField name of the meta payload
     */
    public NmxField getPayloadNameForMeta()
    {
        return PredefinedTokens.PAYLOAD_META;
    }
    
    /**
       return the triple representing the data state
       @exception ChannelServerException thrown if unable to
       create the data triple
    */
    protected Triple getDataTriple()
        throws ChannelServerException
    {
        updateValue();
        return m_triple;
    }

    /**
       update the store and/or passive soh binary triple if required to be created/recreated
       @exception ChannelServerException if trouble updating the channel server
     */
    private void updateValue()
        throws ChannelServerException
    {
        // The first call builds the triple, and building it already calls getValue, so returning
        // here avoids reading the value twice. Later calls keep the same Triple instance and only
        // replace its object.
        if (m_triple == null)
            {
                m_triple = createTriple();
                return;
            }
                        
        m_triple.setObject (getValue ());
    }

    /**
       return the current state of the channel 
       @exception ChannelServerException if something goes wrong
     */
    public NmxField getValue()
        throws ChannelServerException
    {
        try
            {
                return getStoreTimeLeft();
            }
        catch (Exception e)
            {
                // Every failure is rewrapped here with this message, including the
                // ChannelServerException thrown by getStoreTimeLeft when the store is not ready.
                throw new ChannelServerException ("Could not calculate values for Store Time Left", e);
            }      
    }
    
    // check if the store resource can be created and is ready and if so calculate its time left value
    private NmxField getStoreTimeLeft() throws ChannelServerException, IOException {
		// This check runs on every call before the cache is consulted. A cached value is therefore
		// never returned while the store is missing or not ready.
		if (StoreExists.not() || StoreReady.not())
			throw new ChannelServerException("Store is invalid or not ready.  Could not calculate Store Time Left"); 

		return new NmxNumber(calculateTimeLeft());
    }
    
    // calculate the time left (in hours) based on the interval set
    private double calculateTimeLeft() throws IOException {
    	long now = System.currentTimeMillis();
    	// The sentinel test must come first, because now minus Long.MIN_VALUE overflows to a
    	// negative number and would never exceed the refresh rate. Otherwise a refresh happens
    	// only once more than 60000 ms have passed.
    	if (m_storeTimeRemainingLastUpdate == Long.MIN_VALUE || now - m_storeTimeRemainingLastUpdate > STORE_REFRESH_RATE) {
	    	// The divisor 3.6E12 equals 3600 s times 1e9, so an estimate of 9.0E12 becomes 2.5
	    	// hours.
	    	timeRemaining = getStore().getEstimatedTimeRemaining() / 3.6E12;
	    	m_storeTimeRemainingLastUpdate = now;
    	}
    	
    	return timeRemaining;
    }
    
    /**
     * return the NdrField name of the data payload
     * @return the payload name
     */
    public NmxField getPayloadNameForData()
    {
        // The same constant is declared as this channel's payload in addMetaDataTriples, so data
        // and metadata name the same payload.
        if (m_dataPayload == null)
            m_dataPayload = PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND;

        return m_dataPayload;
    }

    /**
     * create the store triple 
     */
    protected Triple createTriple()
        throws ChannelServerException
    {
        // The subject is this channel's field and the predicate is the RDF value. Building it
        // calls getValue, so it throws when the store is not ready.
        return new Triple (getField(), PredefinedTokens.RDF_VALUE, getValue (), true);
    }

    /**
       add the data triples to the given packet.
       If the packet contains the payload, use that otherwise
       add a new payload.
       @param packet the ndr packet
       @exception ChannelServerException if trouble creating triples
     */
    public void addDataTriples (NPPacket packet)
        throws ChannelServerException
    {
        // check if the data payload exists
        List payloads = packet.getPayloadsByName (getPayloadNameForData());
        RDFPayload dataPayload = null;
        // Only the first existing payload with this name is reused. If there is none, a binary RDF
        // payload is created from the packet's header and attached before the triple is added.
        if (payloads == null || payloads.size() == 0)
            {
                dataPayload = NpPacketFactory.instance().createBinaryRdf (packet.getHeader(),
                                                                          getPayloadNameForData());
                packet.addPayload (dataPayload);
            }
        else
            dataPayload = (RDFPayload) payloads.get(0);

        // add the triple to the payload
        dataPayload.addTriple (getDataTriple());
    }
    
    /**
       add the meta triples to the given metadata payload
       @param payload the payload to add the triples to
    */
    protected void addMetaDataTriples (MetadataPayload payload)
    {
        // The store resource becomes the parent part of the time-left field, labelled for display.
        NmxField store = getTimedField (PredefinedTokens.RESOURCE_CONTROLLER_STORE);

        payload.addPartWithLabel (store, getField(), PredefinedTokens.LABEL_STORE_TIME_LEFT);
        // Declares the unit as hours, matching the conversion done in calculateTimeLeft.
        payload.addTriple(getField(), PredefinedTokens.NMX_TERMS_UNITS, PredefinedTokens.NMX_UNIT_HOURS);
        payload.addTypeBandPayload (getField(), PredefinedTokens.NMX_TYPE_STORE_TIME_LEFT, new BandId(MyInstrumentId.get(), PredefinedTokens.BAND_SOH_CONTROLLER), PredefinedTokens.PAYLOAD_SOH_STORAGE_ON_DEMAND);
    }
}
