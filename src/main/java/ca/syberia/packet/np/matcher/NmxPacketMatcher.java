package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

/**
 * Decides whether a packet (NP or NC) is wanted, for example by a streaming filter.
 */
public interface NmxPacketMatcher
{
    /**
     * Accepts every packet.
     */
    public static final NmxPacketMatcher ALWAYS_MATCHER = new NmxPacketMatcher() {
        public boolean matches(NmxPacket packet)
        {
            return true;
        }

        public String toString()
        {
            return "*";
        }
    };

    public boolean matches(NmxPacket packet);
}
