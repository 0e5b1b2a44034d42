package ca.syberia.packet.np.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the layout (NpStructure) of the packets seen so far, by packet size, so that packets
 * laid out like an earlier one can have their band id read straight from the bytes. One cache is
 * shared by all the blocks of a receiver.
 */
public class NpStructureCache
{
    private final Map<Long, NpStructure> m_structures = new HashMap<Long, NpStructure>();

    /**
     * The structure for packets of this size, learnt from the header when none is known yet. A
     * header that cannot describe its layout gives null, and nothing is kept.
     */
    public synchronized NpStructure get(long packetSize, NpHeader header)
    {
        Long key = Long.valueOf(packetSize);
        NpStructure structure = m_structures.get(key);
        if (structure == null) {
            structure = header.getStructure(new NpStructure(packetSize));
            if (structure != null)
                m_structures.put(key, structure);
        }
        return structure;
    }
}
