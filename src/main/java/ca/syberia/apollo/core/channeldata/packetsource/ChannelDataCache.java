package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.NmxField;

/**
 * Several channels may resolve to one payload, so packets are cached per payload, not per channel.
 */
public interface ChannelDataCache
{

    /**
     * translate the channelid into the payload
     * @param channelId
     * @return
     */
    NmxField getPayloadForChannel(NmxField channelId);

    /**
     * reset the cache
     *
     */
    void clear();

    /**
     * clear the data from the cache for the specifed channel
     * @param channelId
     */
    void clearDataCache(NmxField channelId);

    /**
     * new packet available for the payload
     * @param payload
     * @param packet
     */
    void setPacketForPayload(NmxField payload, TimedPacket packet);

    /**
     * get the current packet for the payload
     * @param payload
     * @return
     */
    TimedPacket getPacketForPayload(NmxField payload);
}
