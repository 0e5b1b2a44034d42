package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;

/**
 * A PacketSource that registers itself with a PacketSourceRegistry and exposes a band id.
 */
public interface InternalPacketSource extends PacketSource
{
    /**
     * Register the source with the PacketSourceRegistry. 
     * @param registry
     */
    void registerWithPacketSourceRegistry(PacketSourceRegistry registry);
    
    BandId getMetaBandId();

    BandId getBandId();
}
