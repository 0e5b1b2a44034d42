package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Routing point for packet sources. Pseudo sources register per channel or per band, other sources
 * as plain PacketSource, and it also observes addressable packets.
 */
public interface PacketSourceRegistry extends AddressablePacketObserver
{
    /**
     * AbstractPseudoPacketSourceForChannel calls this on every channel server registration,
     * replacements included. Repeated calls for one channel must therefore be tolerated.
     */
    void registerPseudoPacketSource(NmxField channelId, PseudoPacketSource packetSource);
    
    void registerPseudoPacketSource(BandId bandId, PseudoPacketSource packetSource);

    /**
     * Registers the pseudo source under the band and under the channel within that band.
     */
    void registerPseudoPacketSource(BandId bandId, NmxField channelId, PseudoPacketSource packetSource);
    
    void registerPacketSource(PacketSource packetSource);
    
    /**
     * Provides access to the available internal bands from registered class. Typically, an Acquisition services that have
     * acquired some band sources. 
     * 
     * @return A 'cloned' list of the internal bands.
     */
    Collection getInternalBands();

    /**
     * Tells whether the band's packets are produced by this instrument itself.
     */
    boolean isInternalBand(BandId band);
    
    void internalPacketSourceDiscovered(InternalPacketSource ips);
    
    /**
     * Takes an externally obtained packet and routes it to the appropriate PacketSource identified by it's BandId.
     * @param packet
     */
    void processExternalPacket(AddressableNPPacket packet);

}
