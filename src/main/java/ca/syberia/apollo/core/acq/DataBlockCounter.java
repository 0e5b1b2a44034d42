package ca.syberia.apollo.core.acq;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the packets processed, in total and per band server.
 */
public final class DataBlockCounter implements AddressableNpDataBlock.AddressableNpDataBlockObserver {

    /**
     * Insertion order keeps band servers in the order their first packets were counted.
     */
    private final Map<BandServer, PacketCounter> m_sources = new LinkedHashMap<>();
    private int m_total;


    /**
     *
     * @param block the processed block, addressed to its band server
     * @param response contains the number of packets processed from this block
     */
    @Override
    public void onSuccess(AddressableNpDataBlock block, DataBlockProcessResponse response) {

        // A block adds its whole packet total at once, while a failed block adds nothing.
        m_total += response.getNumPackets().getTotal();

        getPacketCounter(block.getBandServer()).increment(response.getNumPackets());
    }


    @Override
    public void onFailure(AddressableNpDataBlock block) {

    }

    public void increment(AddressableNPPacket packet) {
        m_total++;
        getPacketCounter(packet.getBandServer()).increment(packet.getPacket());
    }

    private PacketCounter getPacketCounter(BandServer bandServer) {

        if (!m_sources.containsKey(bandServer)) {
            m_sources.put(bandServer, new PacketCounter());
        }
        return m_sources.get(bandServer);
    }


    public Map<BandServer, PacketCounter> getSourcesWithCount() {
        // The map is copied, but the PacketCounter values are the same objects and keep changing.
        return new LinkedHashMap<>(m_sources);
    }


    public int getTotal() {
        return m_total;
    }
}
