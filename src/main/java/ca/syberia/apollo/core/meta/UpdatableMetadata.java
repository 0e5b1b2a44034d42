package ca.syberia.apollo.core.meta;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Metadata that can be updated with the most recent metadata packet.
 */
public interface UpdatableMetadata {

    /**
     * Records the given packet as the most recent metadata packet.
     */
    void setMostRecentMetaPacket(NPPacket packet);

}
