package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSource;
import ca.syberia.apollo.core.channeldata.packetsource.PseudoPacketSourceFactory;
import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.apollo.core.status.DataValueImpl;
import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.ReindexingStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Implementation of the <code>ChannelDataGuru</code> interface responsible
 * for communicating with the <code>PseudoPacketSourceFactory</code>
 * to get the data values for the channels
 * To avoid expensive recreation of the DataValue objects, a hashtable
 * is maintained keyed by the channel URI.
 * Additionally the last known metadata modification time of each instrument id is maintained.
 * If the metadata for any instrument has been modified, the hashtable is cleared.
 */
public class ChannelDataGuruImpl implements ChannelDataGuru {

	/**
	 * This cache is keyed by channel alone, not by instrument. The first instrument to ask for a
	 * channel fixes the metadata its value is built from, and a metadata change on any instrument
	 * clears every entry.
	 */
	private HashMap m_channelToDataValue = new HashMap();
	/**
	 * Holds the last metadata modification time seen for each instrument id. It is compared on
	 * each value read to detect reloaded metadata.
	 */
	private HashMap m_instIdToMetaModificationTime = new HashMap();
	private PseudoPacketSourceFactory m_dataSourceFactory;

	/**
	 * Only public constructor
	 * creates an instance with the given <code>PseudoPacketSourceFactory</code>
	 * @param serverFactory the factory providing the packet sources
	 */
	public ChannelDataGuruImpl(PseudoPacketSourceFactory serverFactory) {
		m_dataSourceFactory = serverFactory;
	}

	/**
	 * Obtains the packet corresponding to the channel specified by <code>channelUri</code>
	 * @param instrumentId the instrument id
	 * @param channelUri the channel URI
	 * @return the <code>NPPacket</code> corresponding to <code>channelUri</code>
	 */
	public NPPacket getPacket(
			InstrumentId instrumentId,
			NmxField channelUri) {
		return getPacket(channelUri, false);
	}

	/**
	 * Obtains the <code>NPPacket</code> containing the current value for the
	 * channel specified by <code>channelUri</code>
	 * @param instrumentId the instrument id
	 * @param channelUri the channel URI
	 * @return the <code>NPPacket</code> corresponding to <code>channelUri</code>
	 */
	public NPPacket getCurrentPacket(
			InstrumentId instrumentId,
			NmxField channelUri) {
		return getPacket(channelUri, true);
	}	

	/**
	 * Obtains the packet corresponding to the channel specified by
	 * <code>channelUri</code> from the data source
	 * @param channelUri the channel URI
	 * @param current if true, the current packet is to be obtained
	 * @return the <code>NPPacket</code> corresponding to <code>channelUri</code>
	 */
	private NPPacket getPacket(
			NmxField channelUri,
			boolean current) {
		// Stays null when the factory has no source for the channel.
		NPPacket packet = null;
		PseudoPacketSource dataSource = getSource(channelUri);
		if (dataSource != null) {
			if(!current){
				packet =
					dataSource.getPseudoPacket(channelUri);
			}	else {
				packet = 
					dataSource.getCurrentPseudoPacket(channelUri);
			}
		}
		return packet;
	}

	/**
	 * Returns the <code>ChannelInfo</code> object
	 *	corresponding to a channel specified by <code>channelUri</code>
	 * @param instrumentId the instrument id
	 * @param channelUri the channel URI
	 * @return  the <code>ChannelInfo</code> object	corresponding to 
	 *	a channel specified by <code>channelUri</code>
	 */
	 public ChannelInfo getValue(InstrumentId instrumentId,
			NmxField channelUri) {
		return getDataValue(instrumentId, channelUri, false);
	}

	/**
	 * Returns the <code>ChannelInfo</code> object
	 * corresponding to the current value of the
	 *	channel specified by <code>channelUri</code>
	 * @param instrumentId the instrument id
	 * @param channelUri the channel URI
	 * @return the <code>ChannelInfo</code> object corresponding to the current value of the
	 * channel specified by <code>channelUri</code>
	 */
	public ChannelInfo getCurrentValue(InstrumentId instrumentId,
			NmxField channelUri) {
		return getDataValue(instrumentId, channelUri, true);
	}
	
	
	/**
	 * Returns the <code>ChannelInfo</code> object
	 * corresponding to the resource by (parentType, type)
	 * @param instrumentId the instrument id
	 * @param parentType the parent resource type
	 * @param type the type of the resource      
	 */
	
	public ChannelInfo getCurrentValue(
		InstrumentId instrumentId,
		NmxField parentType,
		NmxField type) {
		// An ambiguous lookup (MultipleValuesException) is treated like a missing value and yields
		// null.
		try {
			NmxField resource =
				getResource(instrumentId,parentType,-1,type,-1);
			ChannelInfo currentValue =
				getCurrentValue(instrumentId,resource);
			if (currentValue != null) {
				return currentValue;
			}
		} catch (MultipleValuesException e) {}
		return null;
	}


	/**
	 * Returns the <code>ChannelInfo</code> object
	 * corresponding to the resource by (parentType, parentIndex,type, subIndex)
	 * @param instrumentId the instrument id
	 * @param parentType the parent resource type
	 * @param parentIndex the parent resource index 
	 * @param type the type of the resource
	 * @param subIndex the index of the resource	       
	 */
	
	public ChannelInfo getCurrentValue(
		InstrumentId instrumentId,
		NmxField parentType,
		int parentIndex,
		NmxField type,
		int subIndex) {
		// As above, a MultipleValuesException yields null.
		try {
			NmxField resource =
				getResource(instrumentId,parentType,parentIndex,type,subIndex);
			ChannelInfo currentValue =
				getCurrentValue(instrumentId,resource);
			if (currentValue != null) {
				return currentValue;
			}
		} catch (MultipleValuesException e) {}
		return null;
		
	}

	/**
	 * Returns the <code>ChannelInfo</code> object
	 * corresponding to the resource by (parentType, parentIndex,type, subIndex)
	 * on a particular instrument
	 * @param instrumentId the instrument id
	 * @param parentType the parent resource type
	 * @param parentIndex the parent resource index 
	 * @param type the type of the resource
	 * @param subIndex the index of the resource	       
	 */
	
	public ChannelInfo getValue(
		InstrumentId instrumentId,
		NmxField parentType,
		int parentIndex,
		NmxField type,
		int subIndex) {
		// As above, a MultipleValuesException yields null.
		try {
			NmxField resource =
				getResource(instrumentId,parentType,parentIndex,type,subIndex);
			ChannelInfo currentValue =
				getValue(instrumentId,resource);
			if (currentValue != null) {
				return currentValue;
			}
		} catch (MultipleValuesException e) {}
		return null;
		
	}
	
	
	/**
	 * Returns the resource URI of the resource by(parentType, parentIndex, type, subIndex)
	 * on a particular instrument, falling back to the global metadata
	 * if the instrument metadata does not contain it
	 * @param instrumentId the instrument id
	 * @param parentType URI of the parent predicate of the resources looked for.
	 * @param parentIndex index of the parent predicate.
	 * @param type	URI of the predicate to be looked for.
	 * @param subIndex index of the predicate.
	 * 
	 */
	
	private NmxField getResource(
			InstrumentId instrumentId,
			NmxField parentType,
			int parentIndex,
			NmxField type,
			int subIndex)
			throws MultipleValuesException {
		
			InstrumentMetadata meta =
				getInstrumentMeta(instrumentId);
			NmxField resource =
				meta.getResource(
					parentType,
					parentIndex,
					type,
					subIndex);
			
			// Instrument metadata wins, and global metadata is consulted only when it has no
			// match. If neither has one, null is passed on as the channel.
			if (resource == null) {
				resource =
					GlobalMetaFinder.get().getResource(
						parentType,
						parentIndex,
						type,
						subIndex);
			}
				
			return resource;
			
		}


	/**
	 * Returns the ChannelInfo corresponding to the given channel
	 * @param instrumentId the instrument id
	 * @param channelUri URI of the channel
	 * @param current if true, the current value is to be returned
	 * 	otherwise, the last value is returned
	 */
	private ChannelInfo getDataValue(
			InstrumentId instrumentId,
			NmxField channelUri,
			boolean current) {
		try {
			// This must run before the packet and value object are fetched, so a value built from
			// outdated metadata is discarded rather than refilled. A ReindexingStoreException from
			// any step here yields null.
			checkStoreReindexingAndMetadata(instrumentId);
			NPPacket packet = getPacket(channelUri, current) ;
			return getDataValueForChannel(instrumentId, channelUri, packet) ;
		} catch (ReindexingStoreException e) {
			return null;
		}
	}


	/**
	 * Creates a <code>DataValue</code> object corresponding to the given channel
	 * @param instrumentId the instrument id
	 * @param channel URI of the channel
	 * @param packet pseudo packet of the channel
	 * @return the <code>DataValue</code> object
	 */
	private DataValueImpl getDataValueForChannel(
			InstrumentId instrumentId,
			NmxField channel,
			NPPacket packet) {

		if (packet != null) {
			// The cached object is shared. Each read overwrites its triples, so a ChannelInfo
			// returned earlier for this channel changes too.
			DataValueImpl value = getValueObject(instrumentId, channel);
			TriplesBundle triples = packet.getTriples();
			// A packet without triples yields null, though the value object may already have been
			// created and cached.
			if (triples != null && !triples.isEmpty()) {
				// Integer division truncates, so a packet time of 2,999,999 gives 2.
				value.setTriples(triples, packet.getTime() / 1000000L);
				return value;
			}
		}

		return null;
	}


	/**
	 * Checks from the hashtable if the <code>DataValue</code> object for <code>channel</code> is present.
	 * It it is absent creates a <code>DataValue</code> object for the instrument id and channel
	 * and adds it to the hashtable.
	 * @param instrument the instrument id
	 * @param channel URI of the channel
	 * @return the <code>DataValue</code> object for <code>channel</code> .
	 */
	private DataValueImpl getValueObject(InstrumentId instrument, NmxField channel) {

		DataValueImpl value = 
			(DataValueImpl) m_channelToDataValue.get(channel);

		if (value == null) {
			InstrumentMetadata instrumentMeta = getInstrumentMeta(instrument);
			// The payload comes from this instrument's metadata and is kept for later calls from
			// any instrument.
			NmxField payload = instrumentMeta.getPayloadForChannel(channel);

			value = new DataValueImpl(instrumentMeta, channel, payload);
			m_channelToDataValue.put(channel, value);
		}

		return value;
	}

	/**
	 * Returns the metadata for the instrument id
	 * @param instrument the instrument id
	 * @return the instrument metadata for <code>instrument</code>
	 */
	InstrumentMetadata getInstrumentMeta(InstrumentId instrument) {
		return GlobalMetaFinder.get().getInstrumentMetadata(instrument);
	}

	/**
	 * Returns a <code>PseudoPacketSource</code> to obtain the packets corresponding to a channel
	 * @param channelUri the channel Uri 
	 * @return a <code>PseudoPacketSource</code> to obtain the packets corresponding to a channel
	 */
	private PseudoPacketSource getSource(NmxField channelUri) {
		return m_dataSourceFactory.getSource(channelUri);

	}


	/**
	 * Clears the whole cache, not just this instrument's entries, when the instrument's metadata
	 * modification time differs from the one last recorded. The first call for an instrument
	 * always clears it, since nothing is recorded yet.
	 */
	private void checkStoreReindexingAndMetadata(InstrumentId instrumentId) {

		InstrumentMetadata instrumentMetadata=GlobalMetaFinder.get().getInstrumentMetadata(instrumentId);
		Long currentMetaModificationTime = new Long(instrumentMetadata.getModificationTime());
		Long myMetaModificationTime = (Long) m_instIdToMetaModificationTime.get(instrumentId);

//		checks if metadata has been reloaded for the instrumentId. Clears the
//		internal DataValue objects based on the OLD metadata and uses the NEW
//		updated metadata objects to create new DataValue objects
		
		if (!currentMetaModificationTime.equals(myMetaModificationTime)) {
			m_channelToDataValue.clear();
			m_instIdToMetaModificationTime.put(instrumentId, currentMetaModificationTime);
			
		}

	}

	public void getPackets(
			NPPacketHandler handler,
			int startSequenceNum,
			int endSequenceNum,
			long startTimeNanosecs, 
			long endTimeNanosecs,
			RetrievalStore store)
			throws Exception {

		// Ranges are end-exclusive, so the +1 makes the given ends inclusive: sequences 5 to 7
		// become [5, 8). An end of Integer.MAX_VALUE or Long.MAX_VALUE wraps to the minimum value.
		store.getUsingSequenceAndTime(
				handler,
				new SequenceRange(startSequenceNum, endSequenceNum + 1),
				new InclusiveExclusiveTimeRange(startTimeNanosecs, endTimeNanosecs + 1));
	}


	public void getPacketAtTime(
			NPPacketHandler handler,
			long startTimeNanosecs, 
			long endTimeNanosecs,
			RetrievalStore store)
			throws Exception {
		// Passes null for the sequence range. The time end is made inclusive as in getPackets.
		store.getUsingSequenceAndTime(
			handler,			
			null,
			new InclusiveExclusiveTimeRange(startTimeNanosecs, endTimeNanosecs+1));
	}
	
	
	public NPPacket getLastPacketForChannel(NmxField channel, RetrievalStore store) 
			throws StoreException, IOException {
		
		// The most recent packet is looked up by the band id derived from the channel, not by the
		// channel itself.
		return store.getMostRecentPacket(
				new DataAvailabilityHelperImpl().getBandIdFromChannel(channel));
	}
	
	
	public void getPacketsFromTime(NPPacketHandler handler, long startTimeNanos, RetrievalStore store)
		throws StoreException, IOException{
		// Long.MAX_VALUE serves as an open end. Since the end is exclusive, a packet stamped
		// exactly Long.MAX_VALUE is not included.
		store.getUsingTime(handler, new InclusiveExclusiveTimeRange(startTimeNanos, Long.MAX_VALUE));
	}
	 
	public void getLatestPacketWithSequenceNumber(
		NPPacketHandler handler,
		int sequenceNumber,
		RetrievalStore store) throws StoreException, IOException {
			// The range [n, n+1) selects exactly one sequence number, and null is passed for the
			// time range. For n = Integer.MAX_VALUE the end wraps.
			SequenceRange sequenceRange = new SequenceRange(sequenceNumber, sequenceNumber + 1);
			store.getUsingSequenceAndTime(handler, sequenceRange, null);
	}
}
