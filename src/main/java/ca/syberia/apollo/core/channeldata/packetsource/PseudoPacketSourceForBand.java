package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.field.BandId;

/**
 * A pseudo packet source that registers itself with the packet source registry under its Band
 * ID, so the Band ID must be known on startup.
 * <p>
 * Otherwise, use the {@link AbstractPseudoPacketSource} class.
 * 
 */
public abstract class PseudoPacketSourceForBand extends AbstractPseudoPacketSource {

    private boolean m_registered = false;

    @Override
    public void registerWithPacketSourceRegistry(PacketSourceRegistry registry) {

        // Registers at most once; a null registry leaves it unregistered, so a later call can
        // still register.
        if (!m_registered && registry != null) {

            BandId bandId = getBandId();
            registry.registerPseudoPacketSource(bandId, this);
            m_registered = true;
        }
    }
}
