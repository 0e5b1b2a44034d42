/*
 * Caches, for one instrument, the channel-to-payload mapping read from instrument metadata and the
 * latest TimedPacket for each payload. getPayloadForChannel resolves a channel through
 * GlobalMetaFinder once, then records both the forward map and a reverse payload-to-channels list.
 * clearDataCache uses that resolution to drop the stored packet for the channel's payload. The
 * maps are plain HashMaps with no locking.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.finders.GlobalMetaFinder;
import ca.syberia.field.NmxField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelDataCacheImpl implements ChannelDataCache
{

    /**
     * Memo of metadata lookups. A null payload is stored, but it reads back as a miss, so that
     * channel is looked up again on every call.
     */
    private HashMap m_channelToPayload = new HashMap();
    /**
     * Reverse index in which one payload may list several channels; only addChannelToPayload fills
     * it.
     */
    private HashMap m_payloadToChannels = new HashMap();
    private HashMap m_payloadToPacket = new HashMap();
    /**
     * Chooses whose instrument metadata getPayloadForChannel queries.
     */
    private NmxField m_instrumentId;

    public ChannelDataCacheImpl(NmxField instrumentId)
    {
        m_instrumentId = instrumentId;
    }


    public NmxField getPayloadForChannel(NmxField channel)
    {
        // check if we already know what payload applied to the channel
        NmxField payload = (NmxField) m_channelToPayload.get(channel);
        if (payload == null)
        {

            payload = GlobalMetaFinder.get()
                .getInstrumentMetadata(m_instrumentId)
                .getPayloadForChannel(channel);
            m_channelToPayload.put(
                channel,
                payload);
            addChannelToPayload(channel,
                                payload);

        }
        return payload;
    }

    public void clear()
    {
        m_channelToPayload.clear();
        m_payloadToChannels.clear();
        m_payloadToPacket.clear();
    }

    /**
     * @param channel
     * @param payload
     */
    private void addChannelToPayload(NmxField channel, NmxField payload)
    {

        List channels = (List) m_payloadToChannels.get(payload);
        if (channels == null)
        {
            channels = new ArrayList();
            m_payloadToChannels.put(payload,
                                    channels);
        }
        channels.add(channel);

    }

    /**
     * @see ca.syberia.apollo.core.channeldata.packetsource.ChannelDataCache#clearDataCache(ca.syberia.field.NmxField)
     */
    public void clearDataCache(NmxField channelId)
    {
        // This may trigger a metadata lookup. Every channel sharing the payload loses the packet,
        // not just this one.
        NmxField payload = getPayloadForChannel(channelId);
        m_payloadToPacket.remove(payload);
    }

    public void setPacketForPayload(NmxField payloadId, TimedPacket packet)
    {
        // Holds one packet per payload, so a new packet replaces the previous one.
        m_payloadToPacket.put(payloadId,
                              packet);
    }

    public TimedPacket getPacketForPayload(NmxField payloadId)
    {
        return (TimedPacket) m_payloadToPacket.get(payloadId);
    }

}
