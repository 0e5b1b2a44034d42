package ca.syberia.apollo.core.channeldata;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerRegistry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.RdfModel;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.NpPacketHandler;

import java.io.IOException;

/**
 * This is the "hub" for retrieving data from stores and external sources.
 */
public interface ChannelDataGuru extends ChannelServerRegistry
{
    ChannelInfo getValue(InstrumentId instrument, NmxField channel);

    ChannelInfo getCurrentValue(InstrumentId instrument, NmxField channel);

    /**
     * The implementation passes -1 for both indexes, meaning any index.
     */
    ChannelInfo getCurrentValue(InstrumentId instrument, NmxField parentType, NmxField type);

    /**
     * An index of -1 matches any index. If more than one resource matches, null is returned.
     */
    ChannelInfo getCurrentValue(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField childType, int childIndex);

    ChannelInfo getValue(InstrumentId instrument, NmxField parentType, int parentIndex, NmxField childType, int childIndex);

    public NPPacket getPacket(NmxField channel);

    public NPPacket getCurrentPacket(NmxField channel);

    public NPPacket getCurrentPacketForPayload(InstrumentId instrument, NmxField payloadName);


    /**
     * Get packets from the store within a given sequence range and time
     * range. The packet is filtered against the range using AND.
     *
     * @param handler the NpPacketHandler to process the packet
     * @param startSequenceNum the sequence number of the starting packet (inclusive)
     * @param endSequenceNum the sequence number of the ending packet (inclusive)
     * @param startTimeNanosecs the earliest time (system time) to retrieve packets
     * @param endTimeNanosecs the latest time (system time) to retrieve packets
     * @param store the store from which to get the packets
     * @throws StoreException if the store fails
     * @throws IOException if the store fails
     */
    public void getPackets(NpPacketHandler handler, int startSequenceNum, int endSequenceNum,
                                    long startTimeNanosecs, long endTimeNanosecs,
                                    RetrievalStore store)
            throws StoreException, IOException;

    public NPPacket getLastPacketForChannel(NmxField channel, RetrievalStore store) throws StoreException, IOException;

    /**
     * The range is open ended: every packet at or after startTimeNanos.
     */
    public void getPacketsFromTime(NpPacketHandler handler, long startTimeNanos, RetrievalStore store)
            throws StoreException, IOException;

    /**
     * Only packets carrying exactly this sequence number are handed to the handler.
     */
    public void getLatestPacketWithSequenceNumber(NpPacketHandler handler, int sequenceNumber, RetrievalStore store)
            throws StoreException, IOException;

    /**
     * Returns null when the instrument metadata, the resource or the current value cannot be
     * found.
     */
    public RdfModel getCurrentValueBundle(InstrumentId instrument, NmxField controllerType, int controllerIndex, NmxField channelType, int channelIndex);
}
