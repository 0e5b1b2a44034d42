package ca.syberia.packet.np.matcher;

import ca.syberia.packet.np.core.NPPacket;

/**
 * Decides whether an NP packet is wanted, for example while a store is searched for one.
 */
public interface NpPacketMatcher
{
    public boolean matches(NPPacket packet);
}
