/*
 * Declares how callers get channel values and packets for an instrument, and how they pull packets
 * from a RetrievalStore into an NPPacketHandler. The value and packet lookups return the result
 * directly. The store methods push each matching packet to the handler instead, and are bounded by
 * sequence numbers, time in nanoseconds, or both.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NPPacketHandler;

import java.io.IOException;

/**
 *
 * This interface is implemented by <code>ChannelDataGuruImpl</code>,
 *	the class intended to be able to communicate with the store
 *	and convert packets to actual data values.
 */

public interface ChannelDataGuru {

	 /**
	  * In ChannelDataGuruImpl this returns null when the channel has no packet source, no packet,
	  * or a packet with no triples.
	  */
	 ChannelInfo getValue(InstrumentId instrumentId, NmxField channelUri);

	 ChannelInfo getCurrentValue(InstrumentId instrumentId, NmxField channelUri);

	 /**
	  * Resolves the resource from the instrument metadata first and then the global metadata, with
	  * both indexes -1; it yields null if the lookup finds several values.
	  */
	 ChannelInfo getCurrentValue(InstrumentId instrumentId, NmxField parentType, NmxField type);

	ChannelInfo getCurrentValue(InstrumentId instrumentId, NmxField parentType, int parentIndex, NmxField type, int subIndex);

	 ChannelInfo getValue(InstrumentId instrumentId, NmxField parentType, int parentIndex, NmxField type, int subIndex);

	 NPPacket getPacket(InstrumentId instrumentId, NmxField channelUri);
	 NPPacket getCurrentPacket(InstrumentId instrumentId, NmxField channelUri);
	
	 /**
	  * Both end bounds are inclusive: ChannelDataGuruImpl adds 1 to each end, so sequence numbers
	  * 5 to 7 become the half-open range 5 to 8.
	  */
	 void getPackets(
		NPPacketHandler handler,
		int startSequenceNum,
		int endSequenceNum,
		long startTimeNanosecs, 
		long endTimeNanosecs,
		RetrievalStore store)
		throws Exception;

	NPPacket getLastPacketForChannel(NmxField channel, RetrievalStore store) throws StoreException, IOException;
	void getPacketsFromTime(NPPacketHandler handler, long startTimeNanos, RetrievalStore store)
			throws StoreException, IOException;
	void getLatestPacketWithSequenceNumber(NPPacketHandler handler, int sequenceNumber, RetrievalStore store)
			throws StoreException, IOException;

}
