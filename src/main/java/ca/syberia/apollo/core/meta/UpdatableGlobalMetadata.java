/*
 * Global metadata built on a default metadata source getter; its public setMostRecentMetaPacket
 * override simply forwards to the superclass, fulfilling UpdatableMetadata.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.meta.GlobalMetadataImpl;
import ca.syberia.meta.source.DefaultMetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;

/**
 * A global metadata that can be updated after construction.
 */
public class UpdatableGlobalMetadata extends GlobalMetadataImpl implements UpdatableMetadata {


    public UpdatableGlobalMetadata() {
        super(new DefaultMetadataSourceGetter());
    }

    @Override
    public void setMostRecentMetaPacket(final NPPacket packet) {
        super.setMostRecentMetaPacket(packet);
    }
}
